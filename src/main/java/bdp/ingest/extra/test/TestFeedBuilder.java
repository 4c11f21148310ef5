package bdp.ingest.extra.test;

import bdp.ingest.api.Parser;
import bdp.ingest.api.transform.FilterFunction;
import bdp.ingest.api.transform.FlatMapFunction;
import bdp.ingest.api.transform.MapFunction;

import java.io.BufferedWriter;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.TypeUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * Builds a feed configuration as YAML for tests. The feed name is the single top-level key; under
 * it sit an optional description, one parser and optional transforms.
 */
public class TestFeedBuilder<T> {
    
    /**
     * Parsers and transforms may produce either T or generic records of type Map<String, Object>;
     * checkGenericType compares against both.
     */
    private static final ParameterizedType RECORD_MAP_TYPE = TypeUtils.parameterize(Map.class, String.class, Object.class);
    
    private Class<T> type;
    private String name;
    
    private String feedDescription;
    
    private Class<? extends Parser<?>> parserClass;
    private String parserDescription;
    private String parserVisibility;
    /**
     * This raw map is written unchanged under "config".
     */
    private Map parserConfig;
    
    /**
     * Transforms are written in the order they were added.
     */
    private List<Transform> transforms = new ArrayList<>();
    
    /**
     * Creates a new feed builder.
     *
     * @param type the type for output objects from the feed
     * @param name the name of the feed
     * @throws NullPointerException if the given type or name is null
     * @throws IllegalArgumentException if the given name is empty or contains only whitespace
     */
    public TestFeedBuilder(Class<T> type, String name) {
        this.type = Objects.requireNonNull(type, "Output type must be provided");
        this.name = Objects.requireNonNull(name, "Feed name must be provided");
        // A name of only spaces, e.g. "  ", is rejected because trim() leaves an empty string.
        if (this.name.trim().isEmpty()) {
            throw new IllegalArgumentException("Feed name may not be empty or contain only whitespace");
        }
    }
    
    /**
     * Creates a new feed builder.
     *
     * @param type the type for output objects from the feed
     * @param name the name of the feed
     * @param <T> the type of object produced by the feed
     * @return the feed builder
     * @throws NullPointerException if the given type or name is null
     * @throws IllegalArgumentException if the given name is empty or contains only whitespace
     */
    public static <T> TestFeedBuilder<T> create(Class<T> type, String name) {
        return new TestFeedBuilder<>(type, name);
    }
    
    /**
     * Sets the feed description.
     *
     * @param description the description
     * @return this feed builder
     * @throws IllegalArgumentException if the description is empty or contains only whitespace
     * @see #withParser(Class, String, String, Map)
     */
    public TestFeedBuilder<T> withFeedDescription(String description) {
        // Null clears the description, and build then omits it. A blank description is rejected.
        if (null != description && description.trim().isEmpty()) {
            throw new IllegalArgumentException("Feed description may be null,"
                    + " but may not be empty or contain only whitespace");
        }
        this.feedDescription = description;
        return this;
    }
    
    /**
     * Sets the feed parser.
     *
     * @param parserClass the parser class
     * @param parserDescription the parser description
     * @param parserVisibility the parser visibility
     * @param parserConfig the parser configuration
     * @return this feed builder
     * @throws NullPointerException if the parser class or visibility is null
     * @throws IllegalArgumentException if the parser does not generate type T or {@code Map<String, Object>}
     * @see #withFeedDescription(String)
     */
    public TestFeedBuilder<T> withParser(Class<? extends Parser<?>> parserClass, String parserDescription,
            String parserVisibility, Map parserConfig) {
        Objects.requireNonNull(parserClass, "Parser class must be provided");
        Objects.requireNonNull(parserVisibility, "Parser visibility must be provided");
        
        // The type check runs before the description and visibility checks, so a type mismatch is
        // reported first.
        checkGenericType(parserClass, Parser.class);
        if (null != parserDescription && parserDescription.trim().isEmpty()) {
            throw new IllegalArgumentException("Parser description may not be empty or contain only whitespace");
        }
        if (parserVisibility.trim().isEmpty()) {
            throw new IllegalArgumentException("Parser visibility may not be empty or contain only whitespace");
        }
        
        // A later call replaces the earlier parser; a feed holds only one.
        this.parserClass = parserClass;
        this.parserDescription = parserDescription;
        this.parserVisibility = parserVisibility;
        this.parserConfig = parserConfig;
        
        return this;
    }
    
    /**
     * Adds a filter transform to the feed.
     *
     * @param transformClass the transform class
     * @param transformDescription the transform description
     * @param transformConfig the transform configuration
     * @return this feed builder
     * @throws NullPointerException if the transform class or description is null
     * @throws IllegalArgumentException if the transformer does not generate type T or {@code Map<String, Object>}
     * @throws IllegalArgumentException if the transform description is empty or contains only whitespace
     * @see #withFlatMapTransform(Class, String, Map)
     * @see #withMapTransform(Class, String, Map)
     */
    public TestFeedBuilder<T> withFilterTransform(Class<? extends FilterFunction<T>> transformClass,
            String transformDescription, Map transformConfig) {
        // The type check runs before Transform's constructor checks, so a type mismatch is
        // reported before a null or blank description.
        checkGenericType(transformClass, FilterFunction.class);
        return addTransform(transformClass, transformDescription, transformConfig);
    }
    
    /**
     * Adds a FlatMap transform to the feed.
     *
     * @param transformClass the transform class
     * @param transformDescription the transform description
     * @param transformConfig the transform configuration
     * @return this feed builder
     * @throws NullPointerException if the transform class or description is null
     * @throws IllegalArgumentException if the transformer does not generate type T or {@code Map<String, Object>}
     * @throws IllegalArgumentException if the transform description is empty or contains only whitespace
     * @see #withFilterTransform(Class, String, Map)
     * @see #withMapTransform(Class, String, Map)
     */
    public TestFeedBuilder<T> withFlatMapTransform(Class<? extends FlatMapFunction<T>> transformClass,
            String transformDescription, Map transformConfig) {
        checkGenericType(transformClass, FlatMapFunction.class);
        return addTransform(transformClass, transformDescription, transformConfig);
    }
    
    /**
     * Adds a Map transform to the feed.
     *
     * @param transformClass the transform class
     * @param transformDescription the transform description
     * @param transformConfig the transform configuration
     * @return this feed builder
     * @throws NullPointerException if the transform class or description is null
     * @throws IllegalArgumentException if the transformer does not generate type T or {@code Map<String, Object>}
     * @throws IllegalArgumentException if the transform description is empty or contains only whitespace
     * @see #withFilterTransform(Class, String, Map)
     * @see #withFlatMapTransform(Class, String, Map)
     */
    public TestFeedBuilder<T> withMapTransform(Class<? extends MapFunction<T>> transformClass,
            String transformDescription, Map transformConfig) {
        checkGenericType(transformClass, MapFunction.class);
        return addTransform(transformClass, transformDescription, transformConfig);
    }
    
    /**
     * Builds the feed configuration as a string.
     *
     * @return the feed configuration
     */
    public String build() {
        // LinkedHashMap keeps the output order: description, parser, transforms.
        Map<String, Object> config = new LinkedHashMap<>();
        if (null != this.feedDescription) {
            config.put("description", this.feedDescription);
        }
        Map<String, Object> pfc = getParserFeedConfiguration();
        config.put("parser", pfc);
        // The transforms key is left out when no transform was added.
        List<Map<String, Object>> tc = transforms.stream()
                .map(Transform::toFeedConfig)
                .collect(Collectors.toList());
        if (!tc.isEmpty()) {
            config.put("transforms", tc);
        }
        // For feed "f" the output has the shape f: {description, parser: {class, vis, ...},
        // transforms: [...]}.
        Map<String, Object> topLevel = Collections.singletonMap(this.name, config);
        Yaml yaml = new Yaml();
        // dumpAsMap writes block-style YAML.
        return yaml.dumpAsMap(topLevel);
    }
    
    /**
     * Builds the feed configuration as a temporary file in the given directory and returns the path to the file.
     *
     * @param temp the directory to use
     * @return the path to the temporary file
     * @throws IOException if an I/O error occurs
     */
    public Path build(Path temp) throws IOException {
        String template = this.build();
        // The file is named test-feed<random>.yaml inside temp. This method never deletes it; the
        // caller owns cleanup.
        Path file = Files.createTempFile(temp, "test-feed", ".yaml");
        // The file is written in the platform default charset and ends with the platform line
        // separator.
        try (BufferedWriter ff = Files.newBufferedWriter(file, Charset.defaultCharset())) {
            ff.write(template);
            ff.write(String.format("%n"));
        }
        return file;
    }
    
    private void checkGenericType(Class<?> type, Class<?> baseType) {
        // These are the resolved type arguments of baseType as bound by type. A match needs one
        // argument equal to T or to Map<String, Object>; a subclass of T or a Map with other
        // parameters fails.
        Map<TypeVariable<?>, Type> params = TypeUtils.getTypeArguments(type, baseType);
        if (!params.values().contains(this.type) && !params.values().contains(RECORD_MAP_TYPE)) {
            String msg = String.format("Invalid type: %s (does not produce %s or %s)",
                    type.getSimpleName(), this.type, RECORD_MAP_TYPE);
            throw new IllegalArgumentException(msg);
        }
    }
    
    private Map<String, Object> getParserFeedConfiguration() {
        // build() fails here when withParser was never called.
        if (null == this.parserClass) {
            throw new IllegalStateException("Feed configuration must have a parser defined");
        }
        Map<String, Object> c = new LinkedHashMap<>();
        if (null != this.parserDescription) {
            c.put("description", this.parserDescription);
        }
        c.put("class", this.parserClass.getName());
        // vis is always written because withParser rejects a null or blank visibility.
        c.put("vis", this.parserVisibility);
        // An empty parser config is still written; only a null one is left out. Transforms, by
        // contrast, skip an empty config.
        if (null != this.parserConfig) {
            c.put("config", this.parserConfig);
        }
        return c;
    }
    
    private TestFeedBuilder<T> addTransform(Class<?> transformClass, String transformDescription, Map transformConfig) {
        Transform transform = new Transform(transformClass, transformDescription, transformConfig);
        this.transforms.add(transform);
        return this;
    }
    
    private static class Transform {
        private final Class<?> type;
        private final String description;
        private final Map config;
        
        Transform(Class<?> type, String description, Map config) {
            // Class and description are required, and a blank description is rejected.
            this.type = Objects.requireNonNull(type, "Transform class must be specified");
            this.description = Objects.requireNonNull(description, "Transform description must be specified");
            this.config = config;
            if (this.description.trim().isEmpty()) {
                throw new IllegalArgumentException("Transform description may not be empty or contain only whitespace");
            }
        }
        
        Map<String, Object> toFeedConfig() {
            Map<String, Object> c = new LinkedHashMap<>();
            if (null != this.description) {
                c.put("description", this.description);
            }
            c.put("class", this.type.getName());
            // The config key is left out when the config is null or empty.
            if (null != this.config && !this.config.isEmpty()) {
                c.put("config", this.config);
            }
            return c;
        }
        
        @Override
        public boolean equals(Object obj) {
            if (null == obj || obj.getClass() != getClass()) {
                return false;
            } else if (this == obj) {
                return true;
            }
            Transform other = (Transform) obj;
            return Objects.equals(this.type, other.type)
                    && Objects.equals(this.description, other.description)
                    && Objects.equals(this.config, other.config);
        }
        
        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.description, this.config);
        }
        
    }
    
}
