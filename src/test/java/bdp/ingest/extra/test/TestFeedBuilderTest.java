/*
 * Checks TestFeedBuilder, which collects a feed's description, parser and transforms and renders
 * them as YAML keyed by the feed name. The tests parse that YAML back with SnakeYAML and compare
 * it with plain maps, and also write it to a file. LineParser, Upper and Words come from
 * TestUtilsTest; the classes declared here only probe the builder's type checks.
 */
package bdp.ingest.extra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.extra.test.TestUtilsTest.LineParser;
import bdp.ingest.extra.test.TestUtilsTest.Upper;
import bdp.ingest.extra.test.TestUtilsTest.Words;

import com.google.common.collect.ImmutableMap;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.calrissian.mango.collect.CloseableIterator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class TestFeedBuilderTest {

    /**
     * Produces Integer, which does not match a String feed; only its class reaches the builder,
     * and the parse body is not called here.
     */
    public static class NumberParser implements Parser<Integer> {
        @Override
        public CloseableIterator<Integer> parse(InputStream input, FileInfo fileInfo) {
            return null;
        }
    }

    /**
     * Produces maps, which a String feed accepts as records.
     */
    public static class RecordParser implements Parser<Map<String, Object>> {
        @Override
        public CloseableIterator<Map<String, Object>> parse(InputStream input, FileInfo fileInfo) {
            return null;
        }
    }

    /**
     * A filter over Integer: refused by a String feed, accepted by an Integer feed.
     */
    public static class Positive implements FilterFunction<Integer> {
        @Override
        public boolean filter(Integer record) {
            return record > 0;
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void buildsAFeedConfiguration() throws Exception {
        TestFeedBuilder<String> builder = TestFeedBuilder.create(String.class, "lines")
                .withFeedDescription("Lines")
                .withParser(LineParser.class, "line parser", "U", ImmutableMap.of("prefix", "> "))
                .withMapTransform(Upper.class, "upper", null)
                .withFlatMapTransform(Words.class, "words", ImmutableMap.of("sep", " "));
        String yaml = builder.build();
        // Expected shape: description, then parser with description, class name, vis and config,
        // then transforms in the order added; a null config leaves out the "config" key, as for
        // "upper".
        assertEquals(ImmutableMap.of("lines", ImmutableMap.of(
                "description", "Lines",
                "parser", ImmutableMap.of("description", "line parser", "class", LineParser.class.getName(), "vis", "U",
                        "config", ImmutableMap.of("prefix", "> ")),
                "transforms", Arrays.asList(
                        ImmutableMap.of("description", "upper", "class", Upper.class.getName()),
                        ImmutableMap.of("description", "words", "class", Words.class.getName(), "config", ImmutableMap.of("sep", " "))))),
                new Yaml().load(yaml));

        // Writes into the given directory and returns the file, whose text is the build() output
        // plus a line separator, read in the default charset.
        Path file = builder.build(temp.getRoot().toPath());
        assertEquals(temp.getRoot().toPath(), file.getParent());
        assertEquals(yaml + System.lineSeparator(), new String(Files.readAllBytes(file), Charset.defaultCharset()));
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void acceptsOnlyPartsThatProduceTheFeedTypeOrRecords() {
        TestFeedBuilder<String> builder = TestFeedBuilder.create(String.class, "lines");
        assertThrows(IllegalArgumentException.class, () -> builder.withParser(NumberParser.class, null, "U", null));
        // The raw cast gets Positive past the compiler so the builder's own type check can refuse
        // it.
        assertThrows(IllegalArgumentException.class, () -> builder.withFilterTransform((Class) Positive.class, "positive", null));
        builder.withParser(RecordParser.class, null, "U", Collections.emptyMap());
        // A null description is left out while an empty config stays as {}.
        assertEquals(ImmutableMap.of("lines", ImmutableMap.of("parser", ImmutableMap.of(
                "class", RecordParser.class.getName(), "vis", "U", "config", ImmutableMap.of()))), new Yaml().load(builder.build()));
        TestFeedBuilder.create(Integer.class, "numbers").withFilterTransform(Positive.class, "positive", null);
    }

    @Test
    public void rejectsBlankTextAndAMissingParser() {
        // Whitespace-only names, descriptions and visibilities throw IllegalArgumentException; a
        // null transform description throws NullPointerException, whereas a null parser
        // description is allowed above.
        assertThrows(IllegalArgumentException.class, () -> TestFeedBuilder.create(String.class, " "));
        TestFeedBuilder<String> builder = TestFeedBuilder.create(String.class, "lines");
        assertThrows(IllegalArgumentException.class, () -> builder.withFeedDescription(" "));
        assertThrows(IllegalArgumentException.class, () -> builder.withParser(LineParser.class, " ", "U", null));
        assertThrows(IllegalArgumentException.class, () -> builder.withParser(LineParser.class, null, " ", null));
        assertThrows(NullPointerException.class, () -> builder.withMapTransform(Upper.class, null, null));
        assertThrows(IllegalArgumentException.class, () -> builder.withMapTransform(Upper.class, "\t", null));
        // Every withParser call above threw, so the builder has no parser and build fails with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, builder::build);
    }
}
