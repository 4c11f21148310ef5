package bdp.ingest.core.config;

import bdp.ingest.core.OutputType;

import java.util.List;
import java.util.Map;

/**
 * A feed of files: its parser, its transforms and the schemas of what it produces. Each transform
 * is an entry with {@code class}, {@code description} and {@code config}.
 */
public class FilePipelineConfig {

    private final String name;
    private final String description;
    private final ParserConfig parser;
    private final OutputType outputType;
    private final List<Map<String, Object>> transforms;
    private final SchemaConfig schema;

    public FilePipelineConfig(String name, String description, ParserConfig parser, OutputType outputType,
                              List<Map<String, Object>> transforms, SchemaConfig schema) {
        this.name = name;
        this.description = description;
        this.parser = parser;
        this.outputType = outputType;
        this.transforms = transforms;
        this.schema = schema;
    }

    public ParserConfig getParser() {
        return parser;
    }

    public List<Map<String, Object>> getTransforms() {
        return transforms;
    }

    public SchemaConfig getSchema() {
        return schema;
    }
}
