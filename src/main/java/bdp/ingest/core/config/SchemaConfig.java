package bdp.ingest.core.config;

import java.util.Map;
import java.util.Objects;

/**
 * Schemas of a feed: each type name maps to its field definitions, where a field maps to an
 * elastic type name or to a nested map of definitions.
 */
public class SchemaConfig {

    private final Map<String, Map<String, Object>> schemas;

    public SchemaConfig(Map<String, Map<String, Object>> schemas) {
        this.schemas = schemas;
    }

    public Map<String, Map<String, Object>> getSchemas() {
        return schemas;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SchemaConfig)) {
            return false;
        }
        return Objects.equals(schemas, ((SchemaConfig) obj).schemas);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(schemas);
    }

    @Override
    public String toString() {
        return String.valueOf(schemas);
    }
}
