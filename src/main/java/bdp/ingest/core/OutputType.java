package bdp.ingest.core;

/** Where a pipeline's records go. */
public enum OutputType {
    DEFAULT
}
