/*
 * Stand-in for kronos.core.Event, outside code that no registry serves: only the members that
 * bdp.ingest.extra.test.FieldSet calls.
 */
package kronos.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** An event holding fields. */
public class Event {

    private final List<Field> fields;

    public Event(Collection<Field> fields) {
        this.fields = new ArrayList<>(fields);
    }

    /** All fields of this event. */
    public Collection<Field> getFields() {
        return fields;
    }

    /** The fields of this event that have {@code key}. */
    public Collection<Field> getFields(String key) {
        return fields.stream().filter(f -> key.equals(f.getKey())).collect(Collectors.toList());
    }
}
