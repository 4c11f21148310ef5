package bdp.ingest.core.config;

import java.util.Map;

/** The parser entry of a feed: the parser's class name, description, visibility and config. */
public class ParserConfig {

    private final String className;
    private final String description;
    private final String visibility;
    private final Map<String, Object> config;

    public ParserConfig(String className, String description, String visibility, Map<String, Object> config) {
        this.className = className;
        this.description = description;
        this.visibility = visibility;
        this.config = config;
    }

    public String getClassName() {
        return className;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
