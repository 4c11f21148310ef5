/*
 * Static helpers for nested document trees made of Maps, Iterables and plain leaf values,
 * addressed by dotted key paths that toPath splits into String arrays and fromPath joins again.
 * Each walker takes one key per level and fans out over every element when it meets an Iterable,
 * so a path reaches through lists at any depth. getLeafValues, getObjects, flattenData and
 * copyData build new collections, while addValues, updateValue, updateValues and removeValues
 * change the given maps in place and rebuild any lists they pass through. normalizeValues makes
 * one value be stored bare and no values be stored as null.
 */
package bdp.ingest.extra.test.internal;

import com.google.common.base.MoreObjects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DocumentUtilities {

    private DocumentUtilities() {
        // util class
    }

    /**
     * Splits on each literal "." and keeps empty tokens, so "a..b" gives ["a", "", "b"].
     */
    public static String[] toPath(final String path) {
        Objects.requireNonNull(path);
        return StringUtils.splitByWholeSeparatorPreserveAllTokens(path, ".");
    }

    public static String fromPath(final String[] path) {
        Objects.requireNonNull(path);
        return String.join(".", path);
    }

    /**
     * An empty collection gives null and a single element is returned bare, so [5] becomes 5;
     * larger collections are returned as the same instance.
     */
    @SuppressWarnings("unchecked")
    public static <T> T normalizeValues(final Collection values) {
        if (values.isEmpty()) {
            return null;
        }
        if (values.size() == 1) {
            return (T) Iterables.getOnlyElement(values);
        }
        return (T) values;
    }

    /**
     * A list anywhere on the way flattens the result, so {"a":[{"b":1},{"b":2}]} with ["a","b"]
     * gives [1, 2]. Only non-Map, non-Iterable values reached with the path used up are returned;
     * a Map at the end of the path, or a leaf with keys still left, adds nothing.
     */
    public static List<Object> getLeafValues(final Object data, final String[] path) {
        Objects.requireNonNull(path);
        if (data == null) {
            return Collections.emptyList();
        }
        if (data instanceof Iterable) {
            final List<Object> values = new ArrayList<>();
            ((Iterable) data).forEach(v -> values.addAll(getLeafValues(v, path)));
            return values;
        }
        if (data instanceof Map) {
            if (path.length == 0) {
                return Collections.emptyList();
            }
            return getLeafValues(((Map) data).get(path[0]), Arrays.copyOfRange(path, 1, path.length));
        }
        if (path.length == 0) {
            return Collections.singletonList(data);
        }
        return Collections.emptyList();
    }

    /**
     * Unlike getLeafValues, whatever sits at the end of the path is returned, Maps included, while
     * Iterables are still flattened.
     */
    public static List<Object> getObjects(final Object data, final String[] path) {
        Objects.requireNonNull(path);
        if (data == null) {
            return Collections.emptyList();
        }
        if (data instanceof Iterable) {
            final List<Object> values = new ArrayList<>();
            ((Iterable) data).forEach(v -> values.addAll(getObjects(v, path)));
            return values;
        }
        if (path.length == 0) {
            return Collections.singletonList(data);
        }
        if (data instanceof Map) {
            if (path.length == 0) {
                return Collections.emptyList();
            }
            return getObjects(((Map) data).get(path[0]), Arrays.copyOfRange(path, 1, path.length));
        }
        return Collections.emptyList();
    }

    /**
     * Keys each leaf by its dotted path, so {"a":{"b":[1,2]}} gives "a.b" mapped to 1 and 2.
     * HashMultimap drops duplicate path and value pairs and keeps no order; null leaves and empty
     * maps or lists add nothing.
     */
    public static Multimap<String, Object> flattenData(final Map data) {
        return flattenDataInternal(data, new String[]{});
    }

    private static <T> Multimap<String, Object> flattenDataInternal(final T data, final String[] path) {
        Objects.requireNonNull(path);
        if (data == null) {
            return HashMultimap.create();
        }
        if (data instanceof Iterable) {
            final Multimap<String, Object> values = HashMultimap.create();
            ((Iterable) data).forEach(v -> values.putAll(flattenDataInternal(v, path)));
            return values;
        }
        if (data instanceof Map) {
            final Multimap<String, Object> values = HashMultimap.create();
            ((Map) data).forEach((BiConsumer<String, Object>) (k, v) -> {
                values.putAll(flattenDataInternal(v, (String[]) ArrayUtils.add(path, k)));
            });
            return values;
        }
        return ImmutableMultimap.of(fromPath(path), data);
    }

    /**
     * Every Iterable becomes a new ArrayList and every Map a LinkedHashMap in the same iteration
     * order, while leaves are shared. A null anywhere in the tree, not only at the root, throws
     * because the recursion repeats the null check.
     */
    public static <T> T copyData(final T data) {
        Objects.requireNonNull(data);
        if (data instanceof Iterable) {
            final List<Object> copy = new ArrayList<>();
            ((Iterable) data).forEach(v -> copy.add(copyData(v)));
            return (T) copy;
        }
        if (data instanceof Map) {
            final Map<Object, Object> copy = new LinkedHashMap<>(((Map) data).size());
            ((Map) data).forEach((k, v) -> copy.put(k, copyData(v)));
            return (T) copy;
        }
        return data;
    }

    /**
     * Changes data in place and returns it; an empty values collection leaves it unchanged.
     */
    public static Map<String, ?> addValues(final Map<String, ?> data, final String[] path, final Collection values) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(values);
        Objects.requireNonNull(path);

        addValuesInternal(data, path, values);

        return data;
    }

    private static void addValuesInternal(Map data, final String[] path, final Collection values) {
        if (values.isEmpty()) {
            return;
        }

        // Missing steps, or steps holding anything other than a Map (lists included), are
        // overwritten with new empty maps. The path needs at least one key, since the last key is
        // read after this loop.
        for (int i = 0; i < path.length - 1; ++i) {
            if (!data.containsKey(path[i]) || !(data.get(path[i]) instanceof Map)) {
                data.put(path[i], new LinkedHashMap<>());
            }
            data = (Map) data.get(path[i]);
        }

        // Existing 1 plus [2, 3] stores [1, 2, 3]; nothing plus [2] stores plain 2.
        data.compute(path[path.length - 1], (k, v) -> normalizeValues(mergeValues(v, values)));
    }

    /**
     * A Map already at the target is replaced, not merged. With no current value the caller's
     * collection itself is returned, so it can end up stored in the tree.
     */
    private static Collection mergeValues(final Object current, final Collection toAdd) {
        if (current == null || current instanceof Map) {
            return toAdd;
        }
        final List result;

        if (current instanceof Iterable) {
            result = Lists.newArrayList((Iterable) current);
        } else {
            result = Lists.newArrayList(current);
        }
        result.addAll(toAdd);
        return result;
    }

    /**
     * Applies the function only to leaves reached exactly at the path end; missing keys and leaves
     * with keys still left are left as they are. A null node, including a key mapped to null, or a
     * path that ends on a Map throws IllegalArgumentException, and a null result from the function
     * throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T updateValue(final T data, final String[] path, final Function<Object, Object> updateFunction) {
        Objects.requireNonNull(updateFunction);
        Objects.requireNonNull(path);

        if (data == null) {
            throw new IllegalArgumentException("Invalid path defined");
        }
        if (data instanceof Iterable) {
            // Lists are replaced by new lists, which the parent map then stores.
            return (T) StreamSupport.stream(((Iterable) data).spliterator(), false)
                    .map(v -> updateValue(v, path, updateFunction))
                    .collect(Collectors.toList());
        }
        if (data instanceof Map) {
            if (path.length == 0) {
                throw new IllegalArgumentException("Invalid path defined");
            }

            final Map<Object, Object> map = (Map) data;

            if (map.containsKey(path[0])) {
                map.put(path[0], updateValue(
                        map.get(path[0]),
                        Arrays.copyOfRange(path, 1, path.length),
                        updateFunction));
            }

            return data;
        }
        if (path.length > 0) {
            return data;
        }
        return (T) Objects.requireNonNull(updateFunction.apply(data), "Null values not allowed");
    }

    /**
     * Applies the function to every leaf at any depth, with no path; null nodes stay null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T updateValues(final T data, final Function<Object, Object> updateFunction) {
        if (data == null) {
            return data;
        }
        if (data instanceof Iterable) {
            return (T) StreamSupport.stream(((Iterable) data).spliterator(), false)
                    .map(v -> updateValues(v, updateFunction))
                    .collect(Collectors.toList());
        }
        if (data instanceof Map) {
            final Map<Object, Object> map = (Map) data;

            // Only values of keys already present are replaced, so the key set is not changed
            // while it is iterated.
            for (final Object key : map.keySet()) {
                map.put(key, updateValues(map.get(key), updateFunction));
            }

            return data;
        }
        return (T) Objects.requireNonNull(updateFunction.apply(data), "Null values not allowed");
    }

    public static Map<String, ?> removeValues(final Map<String, ?> data, final String[] path) {
        // A predicate that always holds removes everything found at the path.
        return removeValues(data, path, v -> true);
    }

    public static Map<String, ?> removeValues(final Map<String, ?> data,
                                              final String[] path, final Predicate<Object> shouldRemove) {
        Objects.requireNonNull(data);
        Objects.requireNonNull(shouldRemove);
        Objects.requireNonNull(path);

        // When everything is removed the root comes back null and a new empty map is returned in
        // place of data, so callers must use the return value.
        return (Map) MoreObjects.firstNonNull(removeValuesInternal(data, path, shouldRemove), new LinkedHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static <T> T removeValuesInternal(final T data, final String[] path, final Predicate<Object> shouldRemove) {
        if (data == null) {
            return null;
        }
        if (data instanceof Iterable) {
            final Collection values = (Collection) StreamSupport.stream(((Iterable) data).spliterator(), false)
                    .map(v -> removeValuesInternal(v, path, shouldRemove))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            return normalizeValues(values);
        }
        if (data instanceof Map) {
            // A path ending on a Map removes the whole map without consulting the predicate.
            if (path.length == 0) {
                return null;
            }


            final Map map = (Map) data;

            if (!map.containsKey(path[0])) {
                // do nothing
            } else {
                final Object value = removeValuesInternal(map.get(path[0]), Arrays.copyOfRange(path, 1, path.length), shouldRemove);

                if (value == null) {
                    map.remove(path[0]);
                } else {
                    map.put(path[0], value);
                }
            }

            // Any map that ends up empty is dropped, even one left untouched because the key was
            // missing.
            return map.isEmpty() ? null : (T) map;
        }

        if (path.length == 0) {
            // Only a leaf reached at the path end is tested; a leaf reached with keys left is
            // kept.
            if (shouldRemove.test(data)) {
                return null;
            }
            return data;
        }

        return data;
    }

}
