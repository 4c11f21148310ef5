/*
 * Tests the TestUtils parsing helpers and FilePipeline as built from feed configs, using three
 * small record classes that TestFeedBuilderTest reuses. LineParser turns input into prefixed
 * lines, Upper upper-cases them and Words splits them on spaces. Inputs come from lines.txt, found
 * both on the class path and under src/test/resources, from records.json and from the /feeds
 * resource folder.
 */
package bdp.ingest.extra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.FlatMapFunction;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.core.FilePipeline;
import bdp.ingest.core.OutputType;
import bdp.ingest.core.config.FilePipelineConfig;
import bdp.ingest.core.config.ParserConfig;
import bdp.ingest.core.config.SchemaConfig;
import bdp.ingest.core.config.marshall.FeedConfigMarshaller;
import bdp.ingest.service.core.parse.InternalFileInfo;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.calrissian.mango.collect.CloseableIterator;
import org.calrissian.mango.collect.CloseableIterators;
import org.junit.Test;

public class TestUtilsTest {

    /** Emits each line of its input, after the configured prefix. */
    public static class LineParser implements Parser<String> {
        private final String prefix;

        /**
         * A missing "prefix" gives an empty prefix; String.valueOf lets a non-string value still
         * serve.
         */
        public LineParser(Map<String, Object> config) {
            this.prefix = String.valueOf(config.getOrDefault("prefix", ""));
        }

        @Override
        public CloseableIterator<String> parse(InputStream input, FileInfo fileInfo) throws IOException {
            // Reads every line as UTF-8 before iterating; fileInfo is not used.
            return CloseableIterators.wrap(IOUtils.readLines(input, StandardCharsets.UTF_8).stream().map(l -> prefix + l).iterator());
        }
    }

    public static class Upper implements MapFunction<String> {
        @Override
        public String map(String record) {
            // toUpperCase without a locale uses the default locale.
            return record.toUpperCase();
        }
    }

    public static class Words implements FlatMapFunction<String> {
        @Override
        public Iterable<String> flatMap(String record) {
            // Splits on single spaces, so consecutive spaces would give empty words.
            return Arrays.asList(record.split(" "));
        }
    }

    /**
     * A relative path, resolved against the working directory, so the tests expect to run from the
     * project root.
     */
    private static final File LINES = new File("src/test/resources/lines.txt");

    @Test
    public void parsesAResourceAStreamAndAFile() throws IOException {
        LineParser parser = new LineParser(Collections.emptyMap());
        List<String> lines = Arrays.asList("alpha beta", "gamma", "delta epsilon zeta");
        // The same lines come from the class-path resource name, from the File, and from a raw
        // stream with an explicit file info.
        assertEquals(lines, TestUtils.parseFile(parser, "lines.txt"));
        assertEquals(lines, TestUtils.parseFile(parser, LINES));
        assertEquals(Collections.singletonList("x"), TestUtils.parseFile(parser,
                new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), new InternalFileInfo("/x", "", "", "x", 1, 0)));

        // Echoes the file info: "lines.txt " shows the resource form sets the unique file name to
        // the resource name and the pipeline to an empty string.
        Parser<String> fileName = (input, info) -> CloseableIterators.singletonIterator(info.getUniqueFileName() + " " + info.getPipeline());
        assertEquals(Collections.singletonList("lines.txt "), TestUtils.parseFile(fileName, "lines.txt"));
    }

    @Test
    public void runsAParserConfigAsAFeed() throws IOException {
        // Arguments are class name, description, visibility and config; the "> " prefix lands on
        // each line of the file.
        ParserConfig parserConfig = new ParserConfig(LineParser.class.getName(), "lines", "U", ImmutableMap.of("prefix", "> "));
        assertEquals(Arrays.asList("> alpha beta", "> gamma", "> delta epsilon zeta"),
                TestUtils.parseFile(parserConfig, "lines", LINES.getPath()));
    }

    @Test
    public void readsJsonRecordsFromTheClasspath() throws IOException {
        // records.json holds two objects; nested objects come back as maps and numbers as
        // integers.
        assertEquals(Arrays.asList(ImmutableMap.of("a", 1, "b", ImmutableMap.of("c", "x")), ImmutableMap.of("a", 2)),
                TestUtils.getJSONResourceFromClasspath("records.json"));
    }

    @Test
    public void pipelineRunsTransformsInOrder() throws IOException {
        FilePipelineConfig config = new FilePipelineConfig("lines", "", new ParserConfig(LineParser.class.getName(), null, "U", null),
                OutputType.DEFAULT, Arrays.asList(ImmutableMap.of("class", Upper.class.getName()), ImmutableMap.of("class", Words.class.getName())),
                new SchemaConfig(Collections.emptyMap()));
        FilterFunction<String> shortLines = record -> record.length() <= 12;
        MapFunction<String> withLength = record -> record + record.length();

        // Trace: the 18-character third line fails shortLines, so that list runs first; Upper and
        // Words then give ALPHA, BETA, GAMMA; withLength appends 5, 4, 5; the function argument
        // wraps each in angle brackets last.
        FilePipeline<String> pipeline = FilePipeline.buildPipeline(Collections.singletonList(shortLines), config,
                record -> "<" + record + ">", Collections.singletonList(withLength));
        try (InputStream input = IOUtils.toInputStream(String.format("alpha beta%ngamma%ndelta epsilon zeta%n"), StandardCharsets.UTF_8)) {
            // The pipeline is given a null FileInfo.
            assertEquals(Arrays.asList("<ALPHA5>", "<BETA4>", "<GAMMA5>"), Lists.newArrayList(pipeline.parse(input, null)));
        }
        // An unknown parser class name fails when the pipeline is built, not when it parses.
        assertThrows(IllegalArgumentException.class, () -> FilePipeline.buildPipeline(Collections.emptyList(), new FilePipelineConfig("x", "",
                new ParserConfig("no.such.Parser", null, "U", null), OutputType.DEFAULT, Collections.emptyList(), null), t -> t, Collections.emptyList()));
    }

    @Test
    public void runsAFeedReadFromItsConfigFolder() throws Exception {
        File feeds = new File(getClass().getResource("/feeds").toURI());
        Map<String, FilePipelineConfig> pipelines = FeedConfigMarshaller.buildFileSourceConfig("test",
                Collections.singletonList(feeds)).getPipelines();
        // Pipelines are keyed by feed name, the nested feed named "a.b", in this order.
        assertEquals(Arrays.asList("a.b", "top"), Arrays.asList(pipelines.keySet().toArray()));

        // Identity function and empty lists leave only the configured parts: the "> " prefix, then
        // upper-casing, gives "> GAMMA".
        FilePipeline<String> pipeline = FilePipeline.buildPipeline(Collections.emptyList(), pipelines.get("a.b"), t -> t, Collections.emptyList());
        try (InputStream input = IOUtils.toInputStream("gamma", StandardCharsets.UTF_8)) {
            assertEquals(Collections.singletonList("> GAMMA"), Lists.newArrayList(pipeline.parse(input, null)));
        }
    }
}
