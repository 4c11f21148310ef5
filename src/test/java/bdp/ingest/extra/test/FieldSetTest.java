/*
 * Checks how FieldSet gathers kronos Fields from an Event or from a key, a visibility and values,
 * and which Fields it treats as one.
 */
package bdp.ingest.extra.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;
import java.util.HashSet;

import kronos.core.Event;
import kronos.core.Field;
import org.junit.Test;

public class FieldSetTest {

    /**
     * The two "age" fields differ only in visibility, so they stay distinct and the event yields
     * four.
     */
    private final Event event = new Event(Arrays.asList(
            new Field("name", "ada", "U"), new Field("age", 36, "U"), new Field("age", 36, "S"), new Field("city", "london", "U")));

    @Test
    public void collectsFieldsFromEventsByKeyAndByValues() {
        assertEquals(4, FieldSet.from(event).size());
        // Naming "age" twice still yields each matching field once.
        assertEquals(new FieldSet(Arrays.asList(new Field("age", 36, "S"), new Field("age", 36, "U"))),
                FieldSet.from(event, "age", "age"));
        assertEquals(FieldSet.from(event, "name", "city"),
                FieldSet.of("city", "U", "london").with("name", "U", "ada"));
        assertEquals(FieldSet.of("age", "U", 36).with(new FieldSet(event, "age")),
                new FieldSet().withFieldsForValues("age", "S", new HashSet<>(Arrays.asList(36))).with(new Field("age", 36, "U")));
    }

    @Test
    public void fieldsAreOneWhenKeyVisibilityAndValueStringMatch() {
        // Identity is key, visibility and the value's string form: 1 and "1" collapse to 3
        // entries, a Long 1 is refused, and the first value kept in insertion order is 1, 10, 9.
        FieldSet fields = FieldSet.of("n", "U", 1, "1", 10, 9);
        assertEquals(3, fields.size());
        assertFalse(fields.add(new Field("n", 1L, "U")));
        assertEquals(Arrays.asList(1, 10, 9), Arrays.asList(fields.stream().map(Field::getValue).toArray()));

        assertEquals(FieldSet.of("n", "U", 1), FieldSet.of("n", "U", "1"));
        assertNotEquals(FieldSet.of("n", "U", 1), FieldSet.of("n", "S", 1));
        // Compares equal to a HashSet holding the same field, so equality follows Set rules.
        assertEquals(FieldSet.of("n", "U", 1), new HashSet<>(FieldSet.of("n", "U", 1)));
    }
}
