package bdp.ingest.extra.test;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.core.config.SchemaConfig;
import bdp.ingest.core.exception.ValidationException;
import bdp.ingest.core.validate.ElasticValidator;
import bdp.ingest.extra.test.internal.DocumentUtilities;

import com.google.common.base.Preconditions;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Assert;

/**
 * Utility contains methods to verify that generated elastic documents match expected content, and to compare test
 * configurations to generated configurations.
 */
@SuppressWarnings({"unused", "UnusedReturnValue"})
public class ElasticDocumentAssert {

    /**
     * Assert that two documents are equal. Checks :class:`ElasticDocument#getType()`,
     * :class:`ElasticDocument#getIndex()`, :class:`ElasticDocument#getId()`,
     * :class:`ElasticDocument#getVisibility()`, and data specified in {@link ElasticDocument#getData()}.
     *
     * @param expected Expected document
     * @param actual Actual document
     */
    public static void assertEquals(ElasticDocument expected, ElasticDocument actual) {
        assertEquals(expected, actual, Options.DEFAULT);
    }

    /**
     * Assert that two documents are equal. Checks :class:`ElasticDocument#getType()`,
     * :class:`ElasticDocument#getIndex()`, :class:`ElasticDocument#getId()`,
     * :class:`ElasticDocument#getVisibility()`, and data specified in {@link ElasticDocument#getData()},
     * except for what {@code options} says to ignore.
     *
     * @param expected Expected document
     * @param actual Actual document
     * @param options Options for determining what fields to ignore.
     */
    public static void assertEquals(ElasticDocument expected, ElasticDocument actual, Options options) {
        // options is checked before the identity shortcut, so a null options fails even when both
        // documents are the same reference.
        Preconditions.checkNotNull(options, "options must not be null");
        // The same reference, including both null, passes without further checks.
        if (expected == actual) {
            return;
        }
        // A null expected only matches a null actual; assertNull fails for any other actual.
        if (expected == null) {
            Assert.assertNull(actual);
            return;
        }
        Assert.assertNotNull("Document is null", actual);
        // Type is always compared; no option turns this check off.
        Assert.assertEquals("Document type not equal", expected.getType(), actual.getType());
        if (!options.isIgnoreIndexes()) {
            Assert.assertEquals("Document index not equal", expected.getIndex(), actual.getIndex());
        }
        if (!options.isIgnoreIds()) {
            Assert.assertEquals("Document ID not equal", expected.getId(), actual.getId());
        }
        if (!options.isIgnoreVisibilities()) {
            Assert.assertEquals("Document visibility not equal",
                    expected.getVisibility(), actual.getVisibility());
        }
        // Data is always compared. ignoreDataTypes only relaxes how differing values are judged,
        // not whether paths must match.
        assertDataEquals(expected.getData(), actual.getData(), options.isIgnoreDataTypes());
    }


    /**
     * Verifies that {@code document} contains the specific {@code path} and that it makes {@code expectedValue}.
     *
     * @param document Document to check.
     * @param path Path to value you're testing.
     * @param expectedValue Expected value when traversing the {@code path}. If it is an {@link Iterable}, it is
     *                      compared as a set against all values found at {@code path}; otherwise exactly one value
     *                      must be found there.
     * @throws AssertionError When {@code expectedValue} does not satisfy {@code path} inside the {@code document}.
     */
    public static void assertContainsValue(ElasticDocument document, String path, Object expectedValue) {
        Preconditions.checkNotNull(document, "document must not be null");
        Preconditions.checkNotNull(path, "path must not be null");
        Preconditions.checkNotNull(expectedValue, "expectedValue must not be null");

        List<Object> leaves = ElasticTestUtils.getLeafValues(document, path);
        // An empty result fails here before the Iterable branch, so an empty expected Iterable can
        // never pass.
        Assert.assertFalse("No value at path: " + path, leaves.isEmpty());

        if (expectedValue instanceof Iterable) {
            // The comparison is made as sets, so order and duplicates are ignored: expected [a, a,
            // b] matches leaves [b, a].
            Assert.assertEquals(Sets.newHashSet(((Iterable<?>) expectedValue)), Sets.newHashSet(leaves));
            return;
        }

        if (leaves.size() > 1) {
            throw new AssertionError(String.format("Too many values returned at %s: %s", path, leaves));
        }

        // Exactly one leaf remains at this point, so get(0) is always present.
        ValueComparison comparisonResult = ValueComparison.compare(expectedValue, leaves.get(0));
        if (comparisonResult.getComparisonResultType() != ValueComparison.ResultType.SAME) {
            throw new AssertionError(String.format("At '%s' %s", path, comparisonResult.toString()));
        }
    }

    /**
     * Checks to make sure {@code document} contains all of the paths in {@code paths}.
     *
     * @param document Document to check.
     * @param paths Paths to check for in {@code document}.
     * @throws AssertionError If {@code document} does not contain all of {@code paths}.
     */
    public static void assertContains(ElasticDocument document, Collection<String> paths) {
        Preconditions.checkNotNull(document, "document must not be null");
        Preconditions.checkNotNull(paths, "paths must not be null");
        // Paths must be written in the flattened form that DocumentUtilities.flattenData produces
        // for keys, or they are reported as missing.
        Sets.SetView<String> missing = Sets.difference(Sets.newHashSet(paths), DocumentUtilities.flattenData(
                document.getData()).keySet());
        Assert.assertTrue("Missing required fields: " + missing, missing.isEmpty());
    }

    /**
     * Ensures that {@code path} has no values in {@code document}.
     *
     * @param document Document to check.
     * @param path Path to ensure has no values.
     * @throws AssertionError If there are any values at {@code path} in {@code document}.
     */
    public static void assertNoData(ElasticDocument document, String path) {
        Preconditions.checkNotNull(document, "document must not be null");
        Preconditions.checkNotNull(path, "path must not be null");

        Assert.assertTrue("Value not empty at " + path, ElasticTestUtils.getLeafValues(document, path).isEmpty());
    }

    /** Ensures that {@code document} conforms to {@code schemaConfig}. */
    public static void assertMatchesSchema(ElasticDocument document, SchemaConfig schemaConfig) {
        Preconditions.checkNotNull(document, "document must not be null");
        Preconditions.checkNotNull(schemaConfig, "schemaConfig must not be null");
        final Map<String, Map<String, Object>> schemas = schemaConfig.getSchemas();
        try {
            // The type is checked before the validator is built so that an undefined type gives a
            // plain message. AssertionError is not a ValidationException, so it is not caught
            // below.
            if (!schemas.containsKey(document.getType())) {
                throw new AssertionError(String.format("Schema for type '%s' is not defined.", document.getType()));
            }
            final ElasticValidator validator = new ElasticValidator(schemas);
            validator.apply(document);
        } catch (ValidationException e) {
            // On validation failure a schema is generated from this one document and compared as a
            // subset of schemaConfig, so the error names the first field that differs. Other types
            // in schemaConfig and declared fields the document lacks are ignored.
            final SchemaConfig actualConfig = ElasticTestUtils.generateSchemaFromDocuments(document);
            assertSchemaSubset(schemaConfig, actualConfig);
            // we shouldn't get here
            throw new RuntimeException("Custom schema validation succeeded, while ElasticValidator did not.", e);
        }
    }

    /**
     * Ensures schemas are equal for all included types in {@code expected} and {@code actual}
     */
    public static void assertSchemaEquals(SchemaConfig expected, SchemaConfig actual) {
        assertSchemaEquals(expected, actual, false);
    }

    /**
     * Verifies that {@code subset} is a subset of schema {@code base}.
     *
     * <p>
     * Uses the following rules:
     * <ol>
     * <li>Extra types in {@code base} are ignored.</li>
     * <li>Extra fields for each type are ignored</li>
     * <li>The following must match:
     *     <ol>
     *     <li>Field names</li>
     *     <li>Field types</li>
     *     </ol>
     * </li>
     * </ol>
     * </p>
     *
     * @param base Schema to compare against.
     * @param subset Schema to compare against {@code base}
     * @throws AssertionError if schemas do not conform to filter rules.
     */
    public static void assertSchemaSubset(SchemaConfig base, SchemaConfig subset) {
        assertSchemaEquals(base, subset, true);
    }

    /**
     * Ensures schemas are equal for all both {@code expected} and {@code actual} contain.
     */
    private static void assertSchemaEquals(SchemaConfig expected,
                                           SchemaConfig actual,
                                           boolean permitSubset) {
        if (expected == actual) {
            return;
        }
        if (expected == null) {
            Assert.assertNull(actual);
            return;
        }

        Assert.assertNotNull("SchemaConfig is null", actual);
        // Configs that are equal by equals skip the per-type walk entirely.
        if (!expected.equals(actual)) {
            final Map<String, Map<String, Object>> expectedSchemas = expected.getSchemas();
            final Map<String, Map<String, Object>> actualSchemas = actual.getSchemas();

            final MapDifference<String, Map<String, Object>> difference = Maps.difference(expectedSchemas, actualSchemas);

            if (!permitSubset) {
                // Throwing inside forEach stops at the first missing type, in the map's iteration
                // order. In subset mode, types only in expected (the base) are allowed.
                difference.entriesOnlyOnLeft().forEach((type, value) -> {
                    throw new AssertionError(String.format("Expected type '%s' was not defined.", type));
                });
            }

            // Types present only in actual always fail, in both equality and subset mode.
            difference.entriesOnlyOnRight().forEach((type, value) -> {
                throw new AssertionError(String.format("Unexpected type '%s' was found.", type));
            });

            // Types present on both sides but with different definitions are walked field by field
            // to locate the first mismatch.
            difference.entriesDiffering().forEach((key, diff) -> {
                final Map<String, Object> leftValue = diff.leftValue();
                final Map<String, Object> rightValue = diff.rightValue();
                recurseSchemaDiff(key, leftValue, rightValue, permitSubset);
            });
        }
    }

    /** Walks two nested schema definitions and fails on the first key or type mismatch. */
    @SuppressWarnings("unchecked")
    private static void recurseSchemaDiff(String basePath,
                                          Map<String, Object> expectedDefinitions,
                                          Map<String, Object> actualDefinitions,
                                          boolean permitSubset) {
        // The same rules as for types apply one level down: keys only on the left fail unless
        // permitSubset is set, and keys only on the right always fail.
        final MapDifference<String, Object> difference = Maps.difference(expectedDefinitions, actualDefinitions);

        if (!permitSubset) {
            difference.entriesOnlyOnLeft().forEach((key, value) -> {
                throw new AssertionError(String.format("Expected key was not found: %s.%s with type %s", basePath, key, value));
            });
        }

        difference.entriesOnlyOnRight().forEach((key, value) -> {
            throw new AssertionError(String.format("Unexpected key was found: %s.%s with type %s", basePath, key, value));
        });

        difference.entriesDiffering().forEach((key, diff) -> {
            final String path = ElasticTestUtils.fromPath(basePath, key);
            final Object expectedValue = diff.leftValue();
            final Object actualValue = diff.rightValue();
            // Nested maps are walked further. If either side is not a map, the values already
            // differ, so this assertion always fails with the path in its message.
            if (expectedValue instanceof Map && actualValue instanceof Map) {
                recurseSchemaDiff(path, (Map<String, Object>) expectedValue, (Map<String, Object>) actualValue, permitSubset);
            } else {
                Assert.assertEquals(String.format("Type does not match at '%s': %s != %s", path, expectedValue, actualValue),
                        expectedValue, actualValue);
            }
        });
    }

    /** Compares flattened document data and reports all differences in a single assertion error. */
    private static void assertDataEquals(Map<String, ?> expectedData, Map<String, ?> actualData, boolean ignoreDataTypes) {
        // Both sides are flattened to path -> collection of values, so nesting differences show up
        // as differing or one-sided paths.
        final MapDifference<String, Object> dataDiff = Maps.difference(DocumentUtilities.flattenData(expectedData).asMap(),
                DocumentUtilities.flattenData(actualData).asMap());

        if (!dataDiff.areEqual()) {
            final List<Pair<String, ValueComparison>> diffs = dataDiff.entriesDiffering()
                    .entrySet()
                    .stream()
                    .map(e -> {
                        final String path = e.getKey();
                        final Object expectedValue = ElasticTestUtils.normalizeValue(e.getValue().leftValue());
                        final Object actualValue = ElasticTestUtils.normalizeValue(e.getValue().rightValue());
                        return Pair.of(path, ValueComparison.compare(expectedValue, actualValue));
                    })
                    .filter(p -> !ignoreDataTypes || p.getValue().getComparisonResultType()
                            != ValueComparison.ResultType.DIFFERENT_TYPE_SAME_STRING)
                    .collect(Collectors.toList());

            // areEqual was false, but filtering may have removed every difference. With no
            // one-sided paths left, the data counts as equal.
            if (diffs.isEmpty() && dataDiff.entriesOnlyOnLeft().isEmpty() && dataDiff.entriesOnlyOnRight().isEmpty()) {
                return;
            }

            // All differences are gathered into one message rather than failing on the first.
            final StringBuilder sb = new StringBuilder("Document data not equal:\n");

            diffs.forEach(pair -> {
                sb.append("\tAt '");
                sb.append(pair.getKey());
                sb.append("' ");
                sb.append(pair.getValue().toString());
                sb.append('\n');
            });

            dataDiff.entriesOnlyOnLeft().forEach((k, v) -> sb.append(String.format("\tMissing values from actual: %s=%s%n", k, v)));
            dataDiff.entriesOnlyOnRight().forEach((k, v) -> sb.append(String.format("\tUnexpected values in actual: %s=%s%n", k, v)));

            final String message = sb.toString();
            throw new AssertionError(message);
        }
    }

    /**
     * Options used for comparing documents to one another.
     */
    public static class Options {
        /**
         * A single DEFAULT instance can be shared because every field is final and each with*
         * method returns a new instance.
         */
        public static final Options DEFAULT = new Options();

        private final boolean ignoreIds;
        private final boolean ignoreVisibilities;
        private final boolean ignoreIndexes;
        private final boolean ignoreDataTypes;

        public Options() {
            this(false, false, false, false);
        }

        private Options(boolean ignoreIds, boolean ignoreVisibilities, boolean ignoreIndexes, boolean ignoreDataTypes) {
            this.ignoreIds = ignoreIds;
            this.ignoreVisibilities = ignoreVisibilities;
            this.ignoreIndexes = ignoreIndexes;
            this.ignoreDataTypes = ignoreDataTypes;
        }

        /**
         * Each with* method copies the other three flags unchanged, so calls can be chained in any
         * order.
         */
        public Options withIgnoreIds(boolean ignoreIds) {
            return new Options(ignoreIds, ignoreVisibilities, ignoreIndexes, ignoreDataTypes);
        }

        public Options withIgnoreVisibilities(boolean ignoreVisibilities) {
            return new Options(ignoreIds, ignoreVisibilities, ignoreIndexes, ignoreDataTypes);
        }

        public Options withIgnoreIndexes(boolean ignoreIndexes) {
            return new Options(ignoreIds, ignoreVisibilities, ignoreIndexes, ignoreDataTypes);
        }

        public Options withIgnoreIgnoreDataTypes(boolean ignoreDataTypes) {
            return new Options(ignoreIds, ignoreVisibilities, ignoreIndexes, ignoreDataTypes);
        }

        public boolean isIgnoreIds() {
            return ignoreIds;
        }

        public boolean isIgnoreVisibilities() {
            return ignoreVisibilities;
        }

        public boolean isIgnoreIndexes() {
            return ignoreIndexes;
        }

        public boolean isIgnoreDataTypes() {
            return ignoreDataTypes;
        }

    }


}
