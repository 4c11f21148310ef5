package bdp.ingest.api;

import bdp.ingest.api.model.FileInfo;

import java.io.IOException;
import java.io.InputStream;

import org.calrissian.mango.collect.CloseableIterator;

/**
 * Turns the content of a file into records.
 *
 * @param <T> the type of record produced
 */
public interface Parser<T> {

    CloseableIterator<T> parse(InputStream input, FileInfo fileInfo) throws IOException;
}
