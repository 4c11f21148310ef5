/*
 * Static test helpers that run a Parser, or a FilePipeline built from a ParserConfig, over a
 * classpath resource, a stream or a file, and return every produced record as a List. Each
 * file-based path gets its FileInfo from the getFileInfo overloads, which all end in one
 * InternalFileInfo whose unique file name is the plain file name. Each result is drained by
 * collectIterable, which closes the iterator. JSON fixtures can be read into lists of maps for
 * comparison.
 */
package bdp.ingest.extra.test;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.core.FilePipeline;
import bdp.ingest.core.OutputType;
import bdp.ingest.core.config.FilePipelineConfig;
import bdp.ingest.core.config.ParserConfig;
import bdp.ingest.core.config.SchemaConfig;
import bdp.ingest.service.core.parse.InternalFileInfo;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.calrissian.mango.collect.CloseableIterator;

public class TestUtils {
    
    public static <T> List<T> parseFile(Parser<T> parser, String fileFromClasspath) throws IOException {

        // The resource is looked up twice: once as a stream to parse, and once as a URL only to
        // get its file name. If it is absent, getResource returns null and fileResource.getPath()
        // throws NullPointerException.
        try(InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileFromClasspath)) {
            URL fileResource = Thread.currentThread().getContextClassLoader().getResource(fileFromClasspath);
            // Only the base name is kept, so getFileInfo resolves it against the working
            // directory. When no such file exists there, File reports both length and
            // last-modified as 0.
            return parseFile(parser, is, getFileInfo(FilenameUtils.getName(fileResource.getPath())));
        }
    }
    
    public static <T> List<T> parseFile(Parser<T> parser, InputStream data, FileInfo fileInfo) throws IOException {
        // The caller keeps ownership of data; this method closes only the returned iterator, after
        // reading it to the end.
        return collectIterable(parser.parse(data, fileInfo));
    }
    
    public static <T> List<T> parseFile(Parser<T> parser, File dataSource) throws IOException {
        try(FileInputStream input = new FileInputStream(dataSource);
            BufferedInputStream bis = new BufferedInputStream(input))
        {
            return collectIterable(parser.parse(bis, getFileInfo(dataSource)));
        }
    }

    public static <T> List<T> parseFile(ParserConfig parserConfig, String feedName, String filename) throws IOException {

        File dataFile = new File(filename);
        FilePipelineConfig filePipelineConfig = new FilePipelineConfig(feedName, String.format("Test feed for %s", feedName),
                parserConfig, OutputType.DEFAULT, Collections.emptyList(), new SchemaConfig(Collections.emptyMap()));

        // The pipeline has no transforms and an empty schema, and is given the identity function t
        // -> t. Its output is therefore what the configured parser yields, and feedName also
        // becomes the pipeline name in the FileInfo.
        FilePipeline<T> pipeline = FilePipeline.buildPipeline(Collections.emptyList(), filePipelineConfig, t -> t, Collections.emptyList());

        try(FileInputStream input = new FileInputStream(dataFile);
            BufferedInputStream bis = new BufferedInputStream(input))
        {
            return collectIterable(pipeline.parse(bis, getFileInfo(dataFile, feedName)));
        }
    }
    
    public static List<Map<String, Object>> getJSONResourceFromClasspath(String fileFromClasspath) throws IOException {
        try(InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileFromClasspath)) {
            ObjectMapper om = new ObjectMapper();
            // The resource must hold a JSON array of objects; each object becomes one map.
            List<Map<String, Object>> records = om.readValue(is, new TypeReference<List<Map<String, Object>>>(){});
            return records;
        }
    }
    
    private static FileInfo getFileInfo(File file) {
        return getFileInfo(file, "");
    }
    
    private static FileInfo getFileInfo(String filePath) {
       return getFileInfo(filePath, "");
    }
    
    private static FileInfo getFileInfo(String path, String pipeline) {
        return getFileInfo(new File(path), pipeline);
    }
    
    private static FileInfo getFileInfo(File file, String pipeline) {
        // getUniqueFileName is overridden to return the bare name, e.g. data.csv for
        // /tmp/in/data.csv, while the path passed in is absolute.
        return new InternalFileInfo(file.getAbsolutePath(), "", pipeline, file.getName(), file.length(), file.lastModified()) {
            @Override
            public String getUniqueFileName() {
               return getFileName();
            }
        };
    }
    
    private static <T> List<T> collectIterable(CloseableIterator<T> itr) throws IOException {
        // Try-with-resources closes the iterator even when draining it throws.
        try(CloseableIterator<T> iter = itr) {
            return Lists.newArrayList(iter);
        }
    }
    
}
