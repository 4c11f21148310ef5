/*
 * Tests DocumentUtilities on nested map and list data: flattening, copying, reading by path,
 * adding, updating and removing values. Most operations change the data in place, so each test
 * starts from a fresh mutable copy made by data().
 */
package bdp.ingest.extra.test.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSetMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class DocumentUtilitiesTest {

    /** {"a": {"b": [1, 2, 1], "c": [{"d": "x"}, {"d": "y"}]}, "e": 3} as mutable data. */
    private static Map<String, Object> data() {
        // copyData turns the immutable maps and lists into mutable ones, so the tests can change
        // them.
        return DocumentUtilities.copyData(ImmutableMap.of(
                "a", ImmutableMap.of("b", Arrays.asList(1, 2, 1),
                        "c", Arrays.asList(ImmutableMap.of("d", "x"), ImmutableMap.of("d", "y"))),
                "e", 3));
    }

    private static String[] path(String path) {
        return DocumentUtilities.toPath(path);
    }

    @Test
    public void flattensAndCopiesNestedData() {
        Map<String, Object> data = data();
        // The null value is dropped and list elements are flattened one by one; comparing as a set
        // multimap ignores the repeated 1 and the order.
        data.put("n", null);
        assertEquals(ImmutableSetMultimap.of("a.b", 1, "a.b", 2, "a.c.d", "x", "a.c.d", "y", "e", 3),
                ImmutableSetMultimap.copyOf(DocumentUtilities.flattenData(data)));

        // Sets come back as lists and nested maps as mutable copies, as the put below relies on.
        Map<String, Object> copy = DocumentUtilities.copyData(ImmutableMap.of("s", ImmutableSet.of(1), "m", ImmutableMap.of("k", 2)));
        assertEquals(ImmutableMap.of("s", Collections.singletonList(1), "m", ImmutableMap.of("k", 2)), copy);
        ((Map<String, Object>) copy.get("m")).put("k", 3);
        assertEquals(3, DocumentUtilities.getLeafValues(copy, path("m.k")).get(0));
    }

    @Test
    public void getsLeafValuesAndObjects() {
        Map<String, Object> data = data();
        // a.c.d crosses the list of maps; a.c points at objects, not leaves, and e.f runs past a
        // leaf, so both give empty lists.
        assertEquals(Arrays.asList("x", "y"), DocumentUtilities.getLeafValues(data, path("a.c.d")));
        assertEquals(Collections.emptyList(), DocumentUtilities.getLeafValues(data, path("a.c")));
        assertEquals(Collections.emptyList(), DocumentUtilities.getLeafValues(data, path("e.f")));
        assertEquals(Arrays.asList(ImmutableMap.of("d", "x"), ImmutableMap.of("d", "y")), DocumentUtilities.getObjects(data, path("a.c")));
        // getObjects returns whatever sits at the path, maps and leaves alike.
        assertEquals(Collections.singletonList(3), DocumentUtilities.getObjects(data, path("e")));
    }

    @Test
    public void addsValuesMergingWithWhatIsThere() {
        Map<String, Object> data = data();
        // The scalar 3 plus 4 and 5 becomes [3, 4, 5]; a.b.z replaces the list at a.b with a map;
        // a single value is stored as a scalar; an empty collection adds no key.
        DocumentUtilities.addValues(data, path("e"), Arrays.asList(4, 5));
        DocumentUtilities.addValues(data, path("a.b.z"), Collections.singleton("new"));
        DocumentUtilities.addValues(data, path("f"), Collections.singleton(6));
        DocumentUtilities.addValues(data, path("g"), Collections.emptyList());
        assertEquals(Arrays.asList(3, 4, 5), data.get("e"));
        assertEquals(ImmutableMap.of("z", "new"), ((Map<?, ?>) data.get("a")).get("b"));
        assertEquals(6, data.get("f"));
        // New keys follow the existing ones in insertion order, and "g" is absent.
        assertEquals(Arrays.asList("a", "e", "f"), new ArrayList<>(data.keySet()));
    }

    @Test
    public void updatesValuesInPlaceThroughLists() {
        Map<String, Object> data = data();
        // updateValue returns the same data after changing each list element in place.
        assertEquals(data, DocumentUtilities.updateValue(data, path("a.c.d"), v -> v + "!"));
        assertEquals(Arrays.asList("x!", "y!"), DocumentUtilities.getLeafValues(data, path("a.c.d")));
        // A missing path or one under a leaf is a no-op, a path to a map throws
        // IllegalArgumentException, and a null result throws NullPointerException.
        assertEquals(data(), DocumentUtilities.updateValue(data(), path("missing.x"), v -> v));
        assertEquals(data(), DocumentUtilities.updateValue(data(), path("e.f"), v -> v + "!"));
        assertThrows(IllegalArgumentException.class, () -> DocumentUtilities.updateValue(data(), path("a"), v -> v));
        assertThrows(NullPointerException.class, () -> DocumentUtilities.updateValue(data(), path("e"), v -> null));

        // updateValues applies the function to every leaf, list elements included.
        Map<String, Object> all = DocumentUtilities.updateValues(data(), String::valueOf);
        assertEquals(Arrays.asList("1", "2", "1"), DocumentUtilities.getObjects(all, path("a.b")));
        assertEquals("3", all.get("e"));
    }

    @Test
    public void removesValuesAndPrunesEmptiedParents() {
        Map<String, Object> data = data();
        // Removing both 1s from [1, 2, 1] leaves one value, stored as the scalar 2; removing "x"
        // likewise leaves the lone map {d: y}.
        DocumentUtilities.removeValues(data, path("a.b"), v -> v.equals(1));
        assertEquals(2, ((Map<?, ?>) data.get("a")).get("b"));
        DocumentUtilities.removeValues(data, path("a.c.d"), v -> v.equals("x"));
        assertEquals(ImmutableMap.of("d", "y"), ((Map<?, ?>) data.get("a")).get("c"));

        Map<String, Object> nested = new LinkedHashMap<>(ImmutableMap.of("a", new LinkedHashMap<>(ImmutableMap.of("b", 1))));
        // Removing the only leaf prunes the emptied parent "a", and the result is a new empty map,
        // not the input.
        Map<String, ?> result = DocumentUtilities.removeValues(nested, path("a.b"));
        assertEquals(Collections.emptyMap(), result);
        assertNotSame(nested, result);
        // Removing "a" drops its whole subtree, and a path under a leaf changes nothing.
        assertEquals(ImmutableMap.of("e", 3), DocumentUtilities.removeValues(data(), path("a")));
        assertEquals(data(), DocumentUtilities.removeValues(data(), path("e.f")));
    }
}
