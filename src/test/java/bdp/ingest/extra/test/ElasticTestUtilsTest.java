/*
 * Exercises the static helpers of ElasticTestUtils against small ElasticDocuments from doc and
 * single-type SchemaConfigs from schema. The tests cover reading values by dotted path, rendering
 * values and whole documents as Java source, loading schemas from the /feeds resource folder,
 * deriving schemas from documents, unflattening and copying data, YAML round trips and merging
 * schemas. One test compiles the generated builder source at run time with the system Java
 * compiler and loads it, to prove the source recreates the document. Each test builds its own
 * inputs, and the per-test temporary folder is the only shared state.
 */
package bdp.ingest.extra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bdp.ingest.api.model.ElasticDocument;
import bdp.ingest.core.config.SchemaConfig;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import javax.tools.ToolProvider;

import org.calrissian.mango.net.IPv4;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ElasticTestUtilsTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; only the compile test
     * uses it, for Generated.java and its class file.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Every document built here has index "index", type "thing" and visibility "U", so derived
     * schemas are keyed by "thing".
     */
    private static ElasticDocument doc(Map<String, ?> data) {
        return ElasticDocument.Builder.create("index", "thing").withVisibility("U").withData(data).build();
    }

    /**
     * Wraps one type name and its field map, where nested maps stand for object fields, into a
     * SchemaConfig for equality checks.
     */
    private static SchemaConfig schema(String type, Map<String, ?> fields) {
        return new SchemaConfig(ImmutableMap.of(type, ImmutableMap.copyOf(fields)));
    }

    @Test
    public void readsValuesAtDottedPaths() {
        ElasticDocument document = doc(ImmutableMap.of(
                "a", ImmutableList.of(ImmutableMap.of("b", 1), ImmutableMap.of("b", 2)),
                "c", ImmutableMap.of("d", "x")));
        // "a" holds a list of two maps, so path a.b fans out over both elements and collects [1,
        // 2] in list order.
        assertEquals(Arrays.asList(1, 2), ElasticTestUtils.getLeafValues(document, ElasticTestUtils.fromPath("a", "b")));
        assertEquals("x", ElasticTestUtils.getSingleLeafValue(document, "c.d"));
        // getSingleLeafValue wants exactly one leaf: a.b yields two and throws, while "c" holds a
        // map rather than a leaf, so there is no value and NoSuchElementException follows.
        assertThrows(RuntimeException.class, () -> ElasticTestUtils.getSingleLeafValue(document, "a.b"));
        assertThrows(NoSuchElementException.class, () -> ElasticTestUtils.getSingleLeafValue(document, "c"));

        // A one-element collection collapses to its element, an empty one to null, and a longer
        // one stays a list.
        assertEquals(5, ElasticTestUtils.normalizeValue(Collections.singleton(5)));
        assertNull(ElasticTestUtils.normalizeValue(Collections.emptyList()));
        assertEquals(Arrays.asList(1, 2), ElasticTestUtils.normalizeValue(Arrays.asList(1, 2)));
    }

    @Test
    public void printsValuesAsJava() {
        // Expected source forms: quotes escaped inside a string literal, a Date as epoch
        // milliseconds, an IPv4 via fromString, a float with an F suffix; a short has no rendering
        // and throws.
        assertEquals("\"say \\\"hi\\\"\"", ElasticTestUtils.getJavaRepresentationOf("say \"hi\""));
        assertEquals("Date.from(Instant.ofEpochMilli(1000L))", ElasticTestUtils.getJavaRepresentationOf(new Date(1000)));
        assertEquals("IPv4.fromString(\"10.0.0.1\")", ElasticTestUtils.getJavaRepresentationOf(IPv4.fromString("10.0.0.1")));
        assertEquals("1.5F", ElasticTestUtils.getJavaRepresentationOf(1.5F));
        assertThrows(RuntimeException.class, () -> ElasticTestUtils.getJavaRepresentationOf((short) 1));
    }

    @Test
    public void generatedBuilderCompilesIntoAnEqualDocument() throws Exception {
        // The document covers each rendering case at once: a quote in the index, a newline in
        // text, a Date, an IPv4, a double, a list and a nested ElasticDocument.
        ElasticDocument nested = ElasticDocument.Builder.create("index", "inner").withVisibility("U")
                .withData(ImmutableMap.of("n", 1L)).build();
        ElasticDocument document = ElasticDocument.Builder.create("in\"dex", "thing").withId("7").withVisibility("A&B")
                .withData(ImmutableMap.of("text", "line\n", "when", new Date(1000), "ip", IPv4.fromString("10.0.0.1"),
                        "nested", ImmutableMap.of("d", 2.5D, "many", ImmutableList.of(1, 2, 3), "doc", nested)))
                .build();
        // The generated expression becomes the body of Supplier.get, and the imports cover every
        // type the rendering can name, so the class compiles without edits.
        String source = "import bdp.ingest.api.model.ElasticDocument;\n"
                + "import bdp.ingest.extra.test.ElasticTestUtils;\n"
                + "import com.google.common.collect.*;\n"
                + "import java.time.Instant;\nimport java.util.Date;\nimport org.calrissian.mango.net.IPv4;\n"
                + "public class Generated implements java.util.function.Supplier<ElasticDocument> {\n"
                + "    public ElasticDocument get() {\n        return " + ElasticTestUtils.generateElasticDocumentBuilder(document)
                + ";\n    }\n}\n";
        Path file = temp.getRoot().toPath().resolve("Generated.java");
        Files.write(file, source.getBytes(StandardCharsets.UTF_8));

        // Compiling with the test's own class path lets the imports resolve; exit code 0 is
        // required, and the source is the failure message.
        assertEquals(source, 0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", temp.getRoot().getPath(), file.toString()));
        // The loader's parent is the test's loader, so ElasticDocument and Supplier are the same
        // classes as here and the cast below succeeds.
        try (URLClassLoader loader = new URLClassLoader(new java.net.URL[]{temp.getRoot().toURI().toURL()},
                getClass().getClassLoader())) {
            ElasticDocument built = ((Supplier<ElasticDocument>) loader.loadClass("Generated")
                    .getDeclaredConstructor().newInstance()).get();
            ElasticDocumentAssert.assertEquals(document, built);
        }
    }

    @Test
    public void loadsTheSchemaOfANestedFeed() throws Exception {
        // /feeds must be a directory on disk, since it is turned into a File; feed "a.b" is the
        // nested one.
        String configDir = new File(getClass().getResource("/feeds").toURI()).getPath();
        assertEquals(schema("line", ImmutableMap.of("text", "keyword", "words", ImmutableMap.of("count", "integer"))),
                ElasticTestUtils.getSchemasFromConfig(configDir, "a.b"));
        assertEquals(schema("other", ImmutableMap.of("n", "long")), ElasticTestUtils.getSchemasFromConfig(configDir, "top"));
    }

    @Test
    public void derivesASchemaFromDocuments() {
        // short maps to short, int to integer, long to long and strings to keyword, a list typed
        // by its elements; the two documents' "n" objects merge into one with fields i and l.
        SchemaConfig derived = ElasticTestUtils.generateSchemaFromDocuments(
                doc(ImmutableMap.of("s", (short) 1, "n", ImmutableMap.of("i", 1), "t", ImmutableList.of("x", "y"))),
                doc(ImmutableMap.of("n", ImmutableMap.of("l", 2L))));
        assertEquals(schema("thing", ImmutableMap.of("n", ImmutableMap.of("i", "integer", "l", "long"),
                "s", "short", "t", "keyword")), derived);

        // The same field as int in one document and long in another is a conflict, a list mixing
        // Integer and Long has too many types, and no documents at all throws.
        RuntimeException conflict = assertThrows(RuntimeException.class, () -> ElasticTestUtils.generateSchemaFromDocuments(
                doc(ImmutableMap.of("s", 1)), doc(ImmutableMap.of("s", 1L))));
        assertTrue(conflict.getMessage(), conflict.getMessage().contains("two different types for s"));
        RuntimeException mixed = assertThrows(RuntimeException.class, () -> ElasticTestUtils.generateSchemaFromDocuments(
                doc(ImmutableMap.of("s", ImmutableList.of(1, 1L)))));
        assertTrue(mixed.getMessage(), mixed.getMessage().contains("Too many types for s"));
        assertThrows(RuntimeException.class, () -> ElasticTestUtils.generateSchemaFromDocuments(Collections.emptyList()));
    }

    @Test
    public void unflattensDataAndCopiesDocuments() {
        // Dotted keys split into nested maps sharing the prefix "a"; list values are kept as they
        // are.
        assertEquals(ImmutableMap.of("a", ImmutableMap.of("b", 1, "c", Arrays.asList(2, 3))),
                ElasticTestUtils.unflattenData(ImmutableMap.of("a.b", 1, "a.c", Arrays.asList(2, 3))));

        ElasticDocument original = doc(ImmutableMap.of("a", ImmutableMap.of("b", 1)));
        // copyDocument must copy deeply: the copy's inner map is mutable, and changing it leaves
        // the original's inner map at b=1.
        ElasticDocument copy = ElasticTestUtils.copyDocument(original);
        assertEquals(original, copy);
        ((Map<String, Object>) copy.getData().get("a")).put("b", 2);
        assertNotEquals(original, copy);
        assertEquals(ImmutableMap.of("b", 1), original.getData().get("a"));
    }

    @Test
    public void writesSchemasAsYamlAndReadsThemBack() {
        SchemaConfig schema = schema("thing", ImmutableMap.of("n", ImmutableMap.of("i", "integer"), "s", "short"));
        String yaml = ElasticTestUtils.schemaToYaml(schema);
        // Default output indents each nesting level by two spaces, with keys in map order.
        assertEquals("thing:\n  n:\n    i: integer\n  s: short\n", yaml);
        assertEquals(schema, ElasticTestUtils.schemaFromYaml(yaml));
        // With both arguments 4, the top level starts at four spaces and each level adds four
        // more.
        assertEquals("    thing:\n        n:\n            i: integer\n        s: short\n", ElasticTestUtils.schemaToYaml(schema, 4, 4));
    }

    @Test
    public void mergesSchemasFailingOrOverwritingOnConflict() {
        SchemaConfig one = schema("t", ImmutableMap.of("a", "integer", "n", ImmutableMap.of("x", "keyword")));
        SchemaConfig two = new SchemaConfig(ImmutableMap.of(
                "t", ImmutableMap.of("a", "long", "n", ImmutableMap.of("y", "ip")),
                "u", ImmutableMap.of("z", "date")));

        RuntimeException conflict = assertThrows(RuntimeException.class, () -> ElasticTestUtils.mergeSchemas(one, two));
        // The conflict message shows the second schema's type in brackets, then the first's.
        assertTrue(conflict.getMessage(), conflict.getMessage().contains("two different types for a: [long] and integer"));
        // Overwriting takes the second schema's type for "a", unions the keys of nested "n" and
        // adds type "u".
        assertEquals(new SchemaConfig(ImmutableMap.of(
                        "t", ImmutableMap.of("a", "long", "n", ImmutableMap.of("x", "keyword", "y", "ip")),
                        "u", ImmutableMap.of("z", "date"))),
                ElasticTestUtils.mergeSchemasWithOverwriting(one, two));
        // Merging in a subset that agrees leaves the first schema unchanged.
        assertEquals(one, ElasticTestUtils.mergeSchemas(one, schema("t", ImmutableMap.of("n", ImmutableMap.of("x", "keyword")))));
    }
}
