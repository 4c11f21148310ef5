/*
 * Stand-in for kronos.core.Field, outside code that no registry serves: only the members that
 * bdp.ingest.extra.test.FieldSet calls.
 */
package kronos.core;

import java.util.Objects;

/** A keyed value with a visibility. */
public class Field {

    private final String key;
    private final Object value;
    private final String visibility;

    public Field(String key, Object value, String visibility) {
        this.key = key;
        this.value = value;
        this.visibility = visibility;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public String getVisibility() {
        return visibility;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Field)) {
            return false;
        }
        Field other = (Field) obj;
        return Objects.equals(key, other.key)
                && Objects.equals(value, other.value)
                && Objects.equals(visibility, other.visibility);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, value, visibility);
    }

    @Override
    public String toString() {
        return String.format("%s=%s [%s]", key, value, visibility);
    }
}
