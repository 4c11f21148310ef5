package bdp.ingest.core.validate;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.core.exception.ValidationException;
import bdp.ingest.extra.test.ElasticTestUtils;
import bdp.services.types.encoders.readable.ReadableEncoders;

import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Checks documents against the schemas of their types. A document conforms when its type has a
 * schema, every path in its data is declared, and each value has the declared elastic type.
 * Declared fields that a document lacks are allowed.
 */
public class ElasticValidator implements Function<ElasticDocument, ElasticDocument> {

    private final Map<String, Map<String, Object>> schemas;

    public ElasticValidator(Map<String, Map<String, Object>> schemas) {
        this.schemas = Objects.requireNonNull(schemas, "schemas must not be null");
    }

    /**
     * @return {@code document}, when it conforms
     * @throws ValidationException naming the first path that does not conform
     */
    @Override
    public ElasticDocument apply(ElasticDocument document) {
        final Map<String, Object> schema = schemas.get(document.getType());
        if (schema == null) {
            throw new ValidationException(String.format("No schema defined for type '%s'", document.getType()));
        }
        validate(document.getType(), document.getData(), schema);
        return document;
    }

    private static void validate(String path, Object value, Object declared) {
        if (value == null) {
            return;
        }
        if (value instanceof Iterable) {
            // List elements share the path of their list and are checked one by one.
            ((Iterable<?>) value).forEach(element -> validate(path, element, declared));
            return;
        }
        if (value instanceof Map) {
            if (!(declared instanceof Map)) {
                throw new ValidationException(String.format("'%s' holds an object, but is declared as %s", path, declared));
            }
            ((Map<?, ?>) value).forEach((key, fieldValue) -> {
                final String fieldPath = ElasticTestUtils.fromPath(path, String.valueOf(key));
                final Object fieldDeclared = ((Map<?, ?>) declared).get(key);
                if (fieldDeclared == null) {
                    throw new ValidationException(String.format("'%s' is not declared in the schema", fieldPath));
                }
                validate(fieldPath, fieldValue, fieldDeclared);
            });
            return;
        }
        final String ingestType = ReadableEncoders.READABLE_TYPE_REGISTRY.getAlias(value);
        final String elasticType = ElasticTestUtils.INGEST_TO_ELASTIC_TYPE_MAP.get(ingestType);
        if (elasticType == null || !elasticType.equals(ElasticTestUtils.INGEST_TO_ELASTIC_TYPE_MAP.get(declared))) {
            throw new ValidationException(String.format("'%s' holds %s of type %s, but is declared as %s",
                    path, value, ingestType, declared));
        }
    }
}
