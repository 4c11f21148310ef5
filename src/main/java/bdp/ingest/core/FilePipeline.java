package bdp.ingest.core;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.FlatMapFunction;
import bdp.ingest.api.transform.MapFunction;
import bdp.ingest.core.config.FilePipelineConfig;
import bdp.ingest.core.config.ParserConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.calrissian.mango.collect.CloseableIterator;
import org.calrissian.mango.collect.CloseableIterators;

/**
 * Runs a feed over a file: the configured parser makes the records, the transforms are applied in
 * order, and each record that remains is handed to the output function.
 *
 * @param <T> the type of record produced
 */
public class FilePipeline<T> {

    private final Parser<?> parser;
    private final List<Object> transforms;
    private final Function<T, T> outputFunction;

    private FilePipeline(Parser<?> parser, List<Object> transforms, Function<T, T> outputFunction) {
        this.parser = parser;
        this.transforms = transforms;
        this.outputFunction = outputFunction;
    }

    /**
     * Builds a pipeline from {@code config}. The parser and the configured transforms are made from
     * their class names, through a public constructor that takes the config {@code Map} where the
     * class has one, else the no-argument one.
     *
     * @param preTransforms transform objects run before the configured ones
     * @param config the feed's configuration
     * @param outputFunction receives each record that the transforms let through
     * @param postTransforms transform objects run after the configured ones
     * @throws IllegalArgumentException if the parser or a transform cannot be made
     */
    public static <T> FilePipeline<T> buildPipeline(List<?> preTransforms, FilePipelineConfig config,
                                                    Function<T, T> outputFunction, List<?> postTransforms) {
        final List<Object> transforms = new ArrayList<>(preTransforms);
        config.getTransforms().forEach(t -> transforms.add(newInstance((String) t.get("class"), (Map<?, ?>) t.get("config"))));
        transforms.addAll(postTransforms);
        final ParserConfig parserConfig = config.getParser();
        return new FilePipeline<>((Parser<?>) newInstance(parserConfig.getClassName(), parserConfig.getConfig()),
                transforms, outputFunction);
    }

    @SuppressWarnings("unchecked")
    public CloseableIterator<T> parse(InputStream input, FileInfo fileInfo) throws IOException {
        CloseableIterator<T> records = (CloseableIterator<T>) parser.parse(input, fileInfo);
        for (Object transform : transforms) {
            records = applyTransform(records, transform);
        }
        return CloseableIterators.transform(records, outputFunction);
    }

    @SuppressWarnings("unchecked")
    private static <T> CloseableIterator<T> applyTransform(CloseableIterator<T> records, Object transform) {
        if (transform instanceof FilterFunction) {
            return CloseableIterators.filter(records, ((FilterFunction<T>) transform)::filter);
        }
        if (transform instanceof MapFunction) {
            return CloseableIterators.transform(records, ((MapFunction<T>) transform)::map);
        }
        if (transform instanceof FlatMapFunction) {
            return CloseableIterators.concat(CloseableIterators.transform(records,
                    record -> ((FlatMapFunction<T>) transform).flatMap(record).iterator()));
        }
        throw new IllegalArgumentException("Not a transform: " + transform.getClass().getName());
    }

    private static Object newInstance(String className, Map<?, ?> config) {
        try {
            final Class<?> type = Class.forName(className);
            try {
                return type.getConstructor(Map.class).newInstance(config == null ? Collections.emptyMap() : config);
            } catch (NoSuchMethodException e) {
                return type.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Unable to create " + className, e);
        }
    }
}
