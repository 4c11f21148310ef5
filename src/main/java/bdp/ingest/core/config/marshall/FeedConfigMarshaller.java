/*
 * Builds a FileSourceConfig from feed folders found under each given directory. Every directory is
 * walked, and the files whose names end in config.json are grouped by their parent folder. Each
 * group's JSON objects are merged into one map, top-level keys only, with a later file replacing
 * an earlier file's key. Each merged map becomes a FilePipelineConfig keyed by its feed name.
 * Feeds are kept sorted by name, and a feed name seen again in a later directory replaces the
 * earlier one.
 */
package bdp.ingest.core.config.marshall;

import bdp.ingest.core.OutputType;
import bdp.ingest.core.config.FilePipelineConfig;
import bdp.ingest.core.config.FileSourceConfig;
import bdp.ingest.core.config.ParserConfig;
import bdp.ingest.core.config.SchemaConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads feed configurations from directories. Under each directory, a folder that holds files
 * named {@code *config.json} is a feed, named by its path below that directory with the components
 * joined by {@code .}; the JSON objects of its files are merged in file name order.
 */
public class FeedConfigMarshaller {

    /**
     * Matched as a suffix, so "config.json", "parser-config.json" and "myconfig.json" all count.
     */
    private static final String CONFIG_FILE_SUFFIX = "config.json";

    private FeedConfigMarshaller() {
        // util class
    }

    public static FileSourceConfig buildFileSourceConfig(String sourceName, List<File> directories) {
        final ObjectMapper mapper = new ObjectMapper();
        // A TreeMap keeps feeds ordered by name; put replaces a feed of the same name from an
        // earlier directory.
        final Map<String, FilePipelineConfig> pipelines = new TreeMap<>();
        for (File directory : directories) {
            final Path root = directory.toPath();
            // try-with-resources closes the directory stream that Files.walk opens, even when
            // reading a file fails.
            try (Stream<Path> paths = Files.walk(root)) {
                // Sorting full paths orders files by name within each folder, and the
                // LinkedHashMap keeps folders in that order. For example, hr/people/1-config.json
                // is merged before hr/people/2-config.json.
                final Map<Path, List<Path>> configFilesByFeed = paths
                        .filter(p -> Files.isRegularFile(p) && p.getFileName().toString().endsWith(CONFIG_FILE_SUFFIX))
                        .sorted()
                        .collect(Collectors.groupingBy(Path::getParent, LinkedHashMap::new, Collectors.toList()));
                for (Map.Entry<Path, List<Path>> feed : configFilesByFeed.entrySet()) {
                    final Map<String, Object> merged = new LinkedHashMap<>();
                    for (Path file : feed.getValue()) {
                        // The merge is shallow: a "parser" object in a later file replaces the
                        // earlier one whole. A file whose JSON is not an object fails with an
                        // IOException that is caught below.
                        merged.putAll(mapper.readValue(file.toFile(), Map.class));
                    }
                    // Path components below the root are joined with dots: root/hr/people gives
                    // "hr.people".
                    final String feedName = Joiner.on('.').join(root.relativize(feed.getKey()));
                    pipelines.put(feedName, buildPipelineConfig(feedName, merged));
                }
            } catch (IOException e) {
                // The first unreadable directory or file aborts the whole build, so no partial
                // FileSourceConfig is returned.
                throw new UncheckedIOException(String.format("Unable to read the feeds of source '%s' under %s",
                        sourceName, directory), e);
            }
        }
        return new FileSourceConfig(pipelines);
    }

    @SuppressWarnings("unchecked")
    private static FilePipelineConfig buildPipelineConfig(String feedName, Map<String, Object> config) {
        // A missing "parser" entry gives a null ParserConfig; the visibility is read from the key
        // "vis". A value of the wrong JSON type throws ClassCastException.
        final Map<String, Object> parser = (Map<String, Object>) config.get("parser");
        final ParserConfig parserConfig = parser == null ? null : new ParserConfig((String) parser.get("class"),
                (String) parser.get("description"), (String) parser.get("vis"), (Map<String, Object>) parser.get("config"));
        // "transforms" defaults to an empty list and "schema" to an empty map, and the output type
        // is DEFAULT for every feed.
        return new FilePipelineConfig(feedName, (String) config.get("description"), parserConfig, OutputType.DEFAULT,
                (List<Map<String, Object>>) config.getOrDefault("transforms", Collections.emptyList()),
                new SchemaConfig((Map<String, Map<String, Object>>) config.getOrDefault("schema", Collections.emptyMap())));
    }
}
