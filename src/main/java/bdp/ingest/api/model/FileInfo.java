package bdp.ingest.api.model;

/** What a parser is told of the file it parses. */
public interface FileInfo {

    /** The file's absolute path. */
    String getPath();

    /** The name of the source the file came from. */
    String getSource();

    /** The name of the pipeline the file is fed to. */
    String getPipeline();

    String getFileName();

    long getLength();

    long getLastModified();

    /** A name that tells this file apart from others of the same name. */
    String getUniqueFileName();
}
