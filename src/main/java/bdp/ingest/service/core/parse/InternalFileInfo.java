package bdp.ingest.service.core.parse;

import bdp.ingest.api.model.FileInfo;

import java.util.Objects;

/** The {@link FileInfo} that the ingest service hands to parsers. */
public class InternalFileInfo implements FileInfo {

    private final String path;
    private final String source;
    private final String pipeline;
    private final String fileName;
    private final long length;
    private final long lastModified;

    public InternalFileInfo(String path, String source, String pipeline, String fileName,
                            long length, long lastModified) {
        this.path = path;
        this.source = source;
        this.pipeline = pipeline;
        this.fileName = fileName;
        this.length = length;
        this.lastModified = lastModified;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getPipeline() {
        return pipeline;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    /** The file name, suffixed with a hash of where the file lies and which version of it this is. */
    @Override
    public String getUniqueFileName() {
        return String.format("%s-%08x", fileName, Objects.hash(source, pipeline, path, length, lastModified));
    }
}
