package bdp.ingest.extra.test;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.core.config.FilePipelineConfig;
import bdp.ingest.core.config.SchemaConfig;
import bdp.ingest.core.config.marshall.FeedConfigMarshaller;
import bdp.ingest.extra.test.internal.DocumentUtilities;
import bdp.services.types.encoders.readable.ReadableEncoders;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.net.URI;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringEscapeUtils;
import org.calrissian.mango.net.IPv4;
import org.calrissian.mango.net.IPv6;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

/**
 *  Utility for typical testing-related tasks.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ElasticTestUtils {

    /**
     * Mapping to go from ingest-defined types to the elastic types defined within the Elastic API.
     */
    public static final Map<String, String> INGEST_TO_ELASTIC_TYPE_MAP = new ImmutableMap.Builder<String, String>()
        .put("boolean", "boolean")
        .put("byte", "byte")
        .put("short", "short")
        .put("integer", "integer")
        .put("float", "float")
        .put("double", "double")
        .put("bigdec", "double")
        .put("long", "long")
        .put("bigint", "long")
        .put("date", "date")
        .put("instant", "date")
        .put("string", "keyword")
        .put("uri", "keyword")
        .put("inet4", "ip")
        .put("inet6", "ip")
        .put("ipv4", "ip")
        .put("ipv6", "ip")
        .put("keyword", "keyword")
        .put("text", "keyword")
        .put("ip", "ip")
        .build();


    // The library's default indent is captured once, so the one-argument schemaToYaml matches
    // SnakeYAML's own layout.
    private static final int defaultYamlLevelIndent = new DumperOptions().getIndent();
    private static final int defaultYamlTreeIndent = 0;


    /** Normalizes collection values; other values are returned as they are. */
    public static Object normalizeValue(Object value) {
        if (value instanceof Collection) {
            return DocumentUtilities.normalizeValues((Collection<?>) value);
        }
        return value;
    }

    /** Joins each component in {@code pathComponents} into a single path. */
    public static String fromPath(String... pathComponents) {
        return DocumentUtilities.fromPath(pathComponents);
    }

    /** Retrieves all leaf values at {@code path} from {@code document}. */
    public static List<Object> getLeafValues(ElasticDocument document, String path) {
        // The path string is split by DocumentUtilities.toPath before the lookup.
        return DocumentUtilities.getLeafValues(document.getData(), DocumentUtilities.toPath(path));
    }

    /** Retrieves the leaf value at {@code path} from {@code document}. */
    public static Object getSingleLeafValue(ElasticDocument document, String path) {
        final List<Object> leafValues = getLeafValues(document, path);

        // More than one value and no value are reported with different exception types.
        if (leafValues.size() > 1) {
            throw new RuntimeException("More than one value at path: " + path);
        } else if (leafValues.isEmpty()) {
            throw new NoSuchElementException("No value found at path, or it is not a leaf nodes: " + path);
        }

        return leafValues.get(0);
    }

    /**
     * Converts {@code value} objects into the java representation that can be copy and pasted (sort of).
     * @param value The value to produce an interpretable string for.
     * @return String representing the value passed.
     * @throws NullPointerException If the value is {@code null}.
     * @throws RuntimeException if the object type has not been specified in this method.
     */
    public static String getJavaRepresentationOf(Object value) {
        // Only the listed types are rendered. Any other type, for example a Short, reaches the
        // RuntimeException at the end.
        Objects.requireNonNull(value, "Field value must not be null");

        if (value instanceof String) {
            return String.format("\"%s\"", StringEscapeUtils.escapeJava((String) value));
        }
        if (value instanceof IPv4) {
            // The IP, URI and Instant branches reuse the String branch, so their text is quoted
            // and escaped.
            return String.format("IPv4.fromString(%s)", getJavaRepresentationOf(String.valueOf(value)));
        }
        if (value instanceof IPv6) {
            return String.format("IPv6.fromString(%s)", getJavaRepresentationOf(String.valueOf(value)));
        }
        if (value instanceof Long) {
            return String.format("%sL", value);
        }
        if (value instanceof Integer) {
            return Integer.toString((int) value);
        }
        if (value instanceof URI) {
            return String.format("URI.create(%s)", getJavaRepresentationOf(String.valueOf(value)));
        }
        if (value instanceof Date) {
            // Epoch millis go through the Long branch. 1000 ms renders as
            // Date.from(Instant.ofEpochMilli(1000L)).
            return String.format("Date.from(Instant.ofEpochMilli(%s))",
                    getJavaRepresentationOf(((Date) value).toInstant().toEpochMilli()));
        }
        if (value instanceof Instant) {
            return String.format("Instant.parse(%s)", getJavaRepresentationOf(String.valueOf(value)));
        }
        if (value instanceof Boolean) {
            return Boolean.toString((boolean) value);
        }
        if (value instanceof Double) {
            return String.format("%sD", Double.toString((double) value));
        }
        if (value instanceof Float) {
            return String.format("%sF", Float.toString((float) value));
        }
        // A nested document is rendered as builder source through generateElasticDocumentBuilder.
        if (value instanceof ElasticDocument) {
            return generateElasticDocumentBuilder((ElasticDocument) value);
        }
        throw new RuntimeException(String.format("Unknown object encountered: %s of type %s",
                value, value.getClass().getCanonicalName()));
    }

    /**
     * Retrieve the schemas declared within an elastic feed.
     *
     * @param configDir Feed directory. This is similar to how your FilePipelineConfig defines the :code:`directory` entry
     *                  in your configuration.
     * @param feed Feed to load. This is the name of the directory where your *config.json files are located.
     *             If its in a nested structure, separate components by a dot.
     * @return Schema definitions defined in the included files.
     */
    public static SchemaConfig getSchemasFromConfig(String configDir, String feed) {
        return ((FilePipelineConfig) FeedConfigMarshaller.buildFileSourceConfig("elastic",
                Collections.singletonList(new File(configDir))).getPipelines().get(feed)).getSchema();
    }

    /**
     * Generates a schema from a collection of documents.
     *
     * @param documents Documents to process.
     * @return Schema generated from those documents.
     * @throws NullPointerException if {@code documents} is {@code null}.
     * @throws RuntimeException if any of the field types are not supported.
     */
    public static SchemaConfig generateSchemaFromDocuments(Iterable<ElasticDocument> documents) {
        Objects.requireNonNull(documents);

        // With no documents the reduce is empty and a RuntimeException is thrown. A single
        // document is returned without merging. Conflicting field types across documents fail in
        // mergeSchemas.
        return StreamSupport.stream(documents.spliterator(), false)
                .map(ElasticTestUtils::generateSchemaFromDocument)
                .reduce(ElasticTestUtils::mergeSchemas)
                .orElseThrow(() -> new RuntimeException("Unable to generate merged schema for documents"));
    }


    /**
     * Generates a schema from a collection of documents.
     *
     * @param documents Documents to process.
     * @return Schema generated from those documents.
     * @throws RuntimeException if any of the field types are not supported.
     */
    public static SchemaConfig generateSchemaFromDocuments(ElasticDocument... documents) {
        return generateSchemaFromDocuments(Arrays.asList(documents));
    }

    /** Produces Java source that builds a document equal to {@code document}. */
    public static String generateElasticDocumentBuilder(ElasticDocument document) {
        // The generated source refers to ImmutableMap, ImmutableSet and
        // ElasticTestUtils.unflattenData, so code that pastes it needs those imports.
        final StringBuilder sb = new StringBuilder();

        sb.append("ElasticDocument.Builder.create(\"");
        sb.append(StringEscapeUtils.escapeJava(document.getIndex()));
        sb.append("\", \"");
        sb.append(StringEscapeUtils.escapeJava(document.getType()));
        sb.append("\")\n");

        document.getId().ifPresent(id -> sb.append("\t.withId(\"").append(StringEscapeUtils.escapeJava(id)).append("\")\n"));

        sb.append("\t.withVisibility(\"");
        sb.append(StringEscapeUtils.escapeJava(document.getVisibility()));
        sb.append("\")\n");
        sb.append("\t.withData(");
        sb.append("ElasticTestUtils.unflattenData(ImmutableMap.<String, Object>builder()\n");

        // Keys are sorted, and multi-value entries are sorted by their rendered text, so the same
        // document always produces the same source.
        DocumentUtilities.flattenData(document.getData()).asMap().entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    final Collection<Object> values = entry.getValue();
                    sb.append("\t\t.put(\"");
                    sb.append(StringEscapeUtils.escapeJava(entry.getKey()));
                    sb.append("\", ");

                    // A Multimap's asMap never holds an empty collection, so the single-value
                    // branch always has a value to take.
                    if (values.size() > 1) {
                        sb.append("ImmutableSet.of(");
                        sb.append(values.stream()
                                .map(ElasticTestUtils::getJavaRepresentationOf)
                                .sorted()
                                .collect(Collectors.joining(", ")));
                        sb.append(")");
                    } else {
                        sb.append(getJavaRepresentationOf(values.iterator().next()));
                    }
                    sb.append(")\n");
                });

        sb.append("\t\t.build())\n");
        sb.append(").build()\n");
        return sb.toString();

    }

    /** Rebuilds nested data from a map keyed by flattened paths. */
    public static Map<String, ?> unflattenData(Map<String, ?> input) {
        // A Collection value adds each element at the path. Any other value is added as one
        // element.
        Map<String, ?> out = new HashMap<>();
        input.forEach((path, value) -> {
            if (value instanceof Collection) {
                DocumentUtilities.addValues(out, DocumentUtilities.toPath(path), (Collection<?>) value);
            } else {
                DocumentUtilities.addValues(out, DocumentUtilities.toPath(path), Collections.singleton(value));
            }
        });
        // The result is an ImmutableMap, so it cannot be changed and cannot hold null keys or
        // values.
        return ImmutableMap.copyOf(out);
    }

    public static Map<String, ?> unflattenData(Multimap<String, ?> input) {
        return unflattenData(input.asMap());
    }

    /**
     * Copies {@code original} and its data into a new instance.
     *
     * @param original Original document to copy.
     * @return Copy of the origin document.
     */
    public static ElasticDocument copyDocument(ElasticDocument original) {
        // The data is copied, so changing the copy's data does not touch the original's map.
        return copyDocument(original, DocumentUtilities.copyData(original.getData()));
    }

    /**
     * Copies the data into the {@code original} document.
     *
     * @param original Original document to copy.
     * @param replacementData Data to copy into the new copy of {@code original}.
     * @return Copy of the origin document.
     * @throws NullPointerException of either {@code original} or {@code replacementData} are {@code null}.
     */
    public static ElasticDocument copyDocument(ElasticDocument original, Map<String, ?> replacementData) {
        Objects.requireNonNull(replacementData, "replacementData must not be null");
        // A null original fails here on getIndex. An absent id is passed on as null.
        return ElasticDocument.Builder.create(original.getIndex(), original.getType())
                .withId(original.getId().orElse(null))
                .withVisibility(original.getVisibility())
                .withData(replacementData)
                .build();
    }

    /**
     * Exports {@code schemaConfig} to YAML using the default settings.
     *
     * <p>
     * Level indentation will be the YAML library's default and there will be no overall tree indentation.
     * </p>
     * @param schemaConfig Schema config to export
     * @return YAML representation of {@code schemaConfig}
     */
    public static String schemaToYaml(SchemaConfig schemaConfig) {
        return schemaToYaml(schemaConfig, defaultYamlLevelIndent, defaultYamlTreeIndent);
    }

    /**
     * Exports {@code schemaConfig} to YAML using the specified formatting settings.
     *
     * @param schemaConfig Schema config to export
     * @param levelIndent How many spaces for each level in the yaml tree
     * @param treeIndent How many spaces to indent each line overall
     * @return YAML representation of {@code schemaConfig}
     * @throws IllegalArgumentException if {@code levelIndent} is &lt; 1.
     * @throws IllegalArgumentException if {@code treeIndent} is &lt; 0.
     * @throws NullPointerException if {@code schemaConfig} is {@code null}.
     */
    public static String schemaToYaml(SchemaConfig schemaConfig, int levelIndent, int treeIndent) {
        Preconditions.checkArgument(levelIndent >= 1, "Level indent must be at least 1");
        Preconditions.checkArgument(treeIndent >= 0, "Tree indent must be at least 0");

        final DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(levelIndent);

        final Map<String, Map<String, Object>> schemas = DocumentUtilities.copyData(schemaConfig.getSchemas());
        // The schemas are dumped with an explicit map tag in block style, so the output is plain
        // nested mappings.
        final String yaml = new Yaml(dumperOptions).dumpAs(schemas, Tag.MAP, DumperOptions.FlowStyle.BLOCK);

        // A treeIndent of 0 returns the dump unchanged.
        if (treeIndent < 1) {
            return yaml;
        }

        // The format is built in two passes. With treeIndent 4 the inner format gives "%4s%%s",
        // and applying it to "" yields four spaces followed by %s.
        final String indentedTreeFormat = String.format(String.format("%%%ds%%%%s", treeIndent), "");

        // split drops the trailing empty line, and joining puts one newline back at the end.
        return Stream.of(yaml.split("\n"))
                .map(s -> String.format(indentedTreeFormat, s))
                .collect(Collectors.joining("\n", "", "\n"));
    }

    /**
     * Reads YAML text directly into a schema config.
     *
     * @param yaml YAML to read into a schema.
     * @return Schema configuration generated from the passed {@code yaml}.
     */
    @SuppressWarnings("unchecked")
    public static SchemaConfig schemaFromYaml(String yaml) {
        // The YAML top level must be a map of type name to field map; the cast is not checked
        // here.
        return new SchemaConfig((Map<String, Map<String, Object>>) new Yaml().load(yaml));
    }

    /**
     * Merges {@code one} into {@code two} and returns the result.
     *
     * Will fail if any conflicts are found.
     *
     * @throws RuntimeException if there is a type conflict between the two.
     */
    public static SchemaConfig mergeSchemas(SchemaConfig one, SchemaConfig two) {
        return mergeSchemas(one, two, false);
    }

    /**
     * Merges {@code one} into {@code two} and returns the result.
     *
     * If conflicts are found, then the value from {@code two} is taken.
     */
    public static SchemaConfig mergeSchemasWithOverwriting(SchemaConfig one, SchemaConfig two) {
        return mergeSchemas(one, two, true);
    }

    private static SchemaConfig mergeSchemas(SchemaConfig one, SchemaConfig two, boolean overwriteOneWithTwo) {
        // A TreeMap keeps the merged types ordered by name.
        final Map<String, Map<String, Object>> merged = new TreeMap<>();

        one.getSchemas().forEach((type, schema) -> {
            merged.put(type, sortData(DocumentUtilities.copyData(schema)));
        });

        two.getSchemas().forEach((type, schema) -> {
            merged.compute(type, (key, existingSchema) -> {
                if (existingSchema == null) {
                    // A type defined only in two is placed as given, without copying or sorting.
                    return schema;
                }
                // Both schemas are compared as flattened path -> types so that nested fields merge
                // path by path.
                final TreeMap<String, Collection<Object>> mergedSchema = new TreeMap<>(
                        DocumentUtilities.flattenData(DocumentUtilities.copyData(schema)).asMap());

                DocumentUtilities.flattenData(existingSchema).forEach((k, valueFromOne) -> {
                    mergedSchema.compute(k, (theK, valueFromTwo) -> {
                        // A path only in one keeps one's type. If two already has that type, two's
                        // value stands. Otherwise two wins when overwriting is enabled, and the
                        // merge throws when it is not.
                        if (valueFromTwo == null) {
                            return Collections.singleton(valueFromOne);
                        }
                        if (valueFromTwo.contains(valueFromOne)) {
                            return valueFromTwo;
                        }
                        if (overwriteOneWithTwo) {
                            return valueFromTwo;
                        }
                        throw new RuntimeException(String.format("Attempting to merge two different types for %s: %s and %s",
                                k, valueFromTwo, valueFromOne));
                    });
                });
                // The merged paths are rebuilt into nested form and sorted so the result compares
                // and dumps consistently.
                return sortData(unflattenData(mergedSchema));
            });
        });
        return new SchemaConfig(merged);
    }

    private static SchemaConfig generateSchemaFromDocument(ElasticDocument document) {
        final String type = document.getType();
        Map<String, ?> schemaData = new TreeMap<>();
        final Map<String, ?> data = document.getData();
        final Map<String, Collection<Object>> flatData = DocumentUtilities.flattenData(data).asMap();

        for (Map.Entry<String, Collection<Object>> entry : flatData.entrySet()) {
            final String strPath = entry.getKey();

            // Each value is mapped to its readable alias and then to an elastic type. Values whose
            // aliases are string and text both map to keyword, so they count as one type.
            final Set<String> types = entry.getValue()
                    .stream()
                    .map(ReadableEncoders.READABLE_TYPE_REGISTRY::getAlias)
                    .map(ingestType -> {
                        final String elasticType = INGEST_TO_ELASTIC_TYPE_MAP.get(ingestType);
                        Objects.requireNonNull(elasticType, String.format("No ingest-to-elastic mapping defined for %s", ingestType));
                        return elasticType;
                    })
                    .collect(Collectors.toSet());

            final String[] path = DocumentUtilities.toPath(strPath);
            // A path whose values map to different elastic types, such as integer and long, cannot
            // be given a single field type.
            if (types.size() > 1) {
                throw new RuntimeException(String.format("Too many types for %s: %s", strPath, types));
            }

            if (types.isEmpty()) {
                throw new RuntimeException(String.format("Somehow got no types for %s", strPath));
            }

            final String elasticFieldType = types.iterator().next();
            // addValues returns the map that holds the new value, so the result is reassigned.
            schemaData = DocumentUtilities.addValues(schemaData, path, Collections.singleton(elasticFieldType));
        }

        // The result defines exactly one type: the document's own.
        return new SchemaConfig(ImmutableMap.of(type, sortData(schemaData)));
    }

    /** Recursively sorts map keys and the values of iterables into a new sorted map. */
    @SuppressWarnings("unchecked")
    private static SortedMap<String, Object> sortData(Map<String, ?> data) {
        // Iterable values are sorted by their string form, so [9, 10] becomes [10, 9] because "10"
        // sorts before "9".
        return data.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> {
                    Object inValue = entry.getValue();
                    Object outValue;

                    if (inValue instanceof Map) {
                        outValue = sortData((Map<String, ?>) inValue);
                    } else if (inValue instanceof Iterable) {
                        List<Object> values = Lists.newArrayList((Iterable<?>) inValue);
                        values.sort(Comparator.comparing(String::valueOf));
                        outValue = values;
                    } else {
                        outValue = inValue;
                    }

                    return new AbstractMap.SimpleEntry<>(entry.getKey(), outValue);
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> {
                    throw new RuntimeException("Got more than one value for single key.");
                }, TreeMap::new));
    }
}
