package bdp.ingest.core.config;

import java.util.Map;

/** A source of files: the pipeline config of each feed, by feed name. */
public class FileSourceConfig {

    private final Map<String, FilePipelineConfig> pipelines;

    public FileSourceConfig(Map<String, FilePipelineConfig> pipelines) {
        this.pipelines = pipelines;
    }

    public Map<String, FilePipelineConfig> getPipelines() {
        return pipelines;
    }
}
