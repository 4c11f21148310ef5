/*
 * Holds one document's index, type, optional id, visibility and data as final fields, which are
 * set only through Builder. equals and hashCode cover all five fields, so documents with the same
 * data but a different id or visibility are unequal. The data map is kept by reference, so later
 * changes to it show through the document.
 */
package bdp.ingest.api.model;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A document bound for Elastic: its index, type, optional id, visibility and data.
 */
public class ElasticDocument {

    private final String index;
    private final String type;
    private final String id;
    private final String visibility;
    /**
     * Holds the caller's map itself, so mutating that map after build changes getData, equals and
     * hashCode.
     */
    private final Map<String, ?> data;

    private ElasticDocument(String index, String type, String id, String visibility, Map<String, ?> data) {
        this.index = index;
        this.type = type;
        this.id = id;
        this.visibility = visibility;
        this.data = data;
    }

    public String getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }

    /**
     * The id is the only optional field; a document built without withId reports Optional.empty().
     */
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    public String getVisibility() {
        return visibility;
    }

    public Map<String, ?> getData() {
        return data;
    }

    /** Documents may be nested as data values, where they are compared by equals. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ElasticDocument)) {
            return false;
        }
        ElasticDocument other = (ElasticDocument) obj;
        // Data is compared with Map.equals, so the map classes may differ, but the value types
        // must match: Integer 36 does not equal Long 36.
        return Objects.equals(index, other.index)
                && Objects.equals(type, other.type)
                && Objects.equals(id, other.id)
                && Objects.equals(visibility, other.visibility)
                && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal documents share a hash.
        return Objects.hash(index, type, id, visibility, data);
    }

    @Override
    public String toString() {
        // A missing id prints as "null" inside the brackets.
        return String.format("ElasticDocument[%s/%s/%s (%s): %s]", index, type, id, visibility, data);
    }

    /** Builds an {@link ElasticDocument}; data defaults to an empty map. */
    public static class Builder {

        private final String index;
        private final String type;
        private String id;
        private String visibility;
        /**
         * The default means getData is non-null unless withData(null) is called.
         */
        private Map<String, ?> data = Collections.emptyMap();

        private Builder(String index, String type) {
            this.index = index;
            this.type = type;
        }

        /**
         * Index and type are fixed here; the other fields may be set in any order before build.
         */
        public static Builder create(String index, String type) {
            return new Builder(index, type);
        }

        /** A {@code null} id leaves the document without one. */
        public Builder withId(String id) {
            this.id = id;
            return this;
        }

        public Builder withVisibility(String visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder withData(Map<String, ?> data) {
            this.data = data;
            return this;
        }

        public ElasticDocument build() {
            // Every build makes a new document, but documents built from one Builder share its
            // data map.
            return new ElasticDocument(index, type, id, visibility, data);
        }
    }
}
