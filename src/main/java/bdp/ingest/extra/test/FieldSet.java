package bdp.ingest.extra.test;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kronos.core.Event;
import kronos.core.Field;

/**
 * Set of fields.
 * <p>
 * This implementation has fields sorted by key, visibility, then value.
 */
public class FieldSet
        extends AbstractSet<Field>
        implements Set<Field> {
    
    /**
     * Membership is decided by compareFields, not Field.equals. Two fields with the same key and
     * visibility whose values have the same toString are one entry, even when the value types
     * differ (e.g. Integer 1 and String "1").
     */
    private SortedSet<Field> fields = new TreeSet<>(FieldSet::compareFields);
    
    /**
     * Creates an empty set of fields.
     */
    public FieldSet() {
        this(Collections.emptySet());
    }
    
    /**
     * Creates a field set with the given initial fields.
     *
     * @param fields the fields to include
     */
    public FieldSet(Collection<Field> fields) {
        // Each field passes through compareFields, so a field whose key or visibility is null
        // fails the comparison.
        this.fields.addAll(fields);
    }
    
    /**
     * Creates a field set with fields from the named {@link Event}'s keys.  If no keys are provided, then all keys are
     * used.
     *
     * @param event the event
     * @param keys the keys
     */
    public FieldSet(Event event, String ... keys) {
        this(Collections.emptySet());
        with(event, keys);
    }
    
    /**
     * Creates a field set with the given initial fields.
     *
     * @param fields the fields to include
     * @return the field set
     */
    public static FieldSet of(Collection<Field> fields) {
        return new FieldSet().with(fields);
    }
    
    /**
     * Creates a field set with the values of a given key and visibility.
     *
     * @param key the key
     * @param visibility the visibility
     * @param values the values
     * @return the field set
     */
    public static FieldSet of(String key, String visibility, Object ... values) {
        // Field takes (key, value, visibility), which is not the order of this method's
        // parameters.
        return of(Arrays.stream(values)
                .map(v -> new Field(key, v, visibility))
                .collect(Collectors.toList()));
    }
    
    /**
     * Creates a field set with fields from the named {@link Event}'s keys.  If no keys are provided, then all keys are
     * used.
     *
     * @param event the event
     * @param keys the keys
     * @return the field set
     */
    public static FieldSet from(Event event, String ... keys) {
        return new FieldSet().with(event, keys);
    }
    
    /**
     * Adds the given field to the field set.
     *
     * @param field the field to add
     * @return whether the field was added (is not a duplicate)
     */
    @Override
    public boolean add(Field field) {
        // Returns false when a field that compares equal under key, visibility and value string is
        // already present; the existing entry is kept.
        return fields.add(field);
    }
    
    /**
     * Returns the iterator for the fields in this set.
     *
     * @return the field iterator
     */
    @Override
    public Iterator<Field> iterator() {
        return fields.iterator();
    }
    
    /**
     * Returns the number of fields in this set.
     *
     * @return the number of fields in this set.
     */
    @Override
    public int size() {
        return fields.size();
    }
    
    /**
     * Adds fields from the named {@link Event}'s keys to this set.  If no keys are provided, then all keys are used.
     *
     * @param event the event
     * @param keys the keys
     * @return this field set
     */
    public FieldSet with(Event event, String ... keys) {
        Collection<Field> f;
        // Only an empty varargs array selects all of the event's fields; passing an explicit null
        // array fails on keys.length.
        if (0 == keys.length) {
            f = event.getFields();
        } else {
            // The result is the union over the named keys, so a key listed twice adds nothing
            // extra.
            f = Arrays.stream(keys)
                    .flatMap(name -> event.getFields(name).stream())
                    .collect(Collectors.toSet());
        }
        return with(f);
    }
    
    /**
     * Adds fields with the given key, visibility, and value to this set.
     *
     * @param key the key
     * @param visibility the visibility
     * @param values the values
     * @return this field set
     */
    public FieldSet with(String key, String visibility, Object ... values) {
        Collection<Object> c = Arrays.asList(values);
        return withFieldsForValues(key, visibility, c);
    }
    
    /**
     * Adds fields with the given key, visibility, and values to this set.
     *
     * @param key the key
     * @param visibility the visibility
     * @param values the values
     * @return this field set
     */
    public FieldSet withFieldsForValues(String key, String visibility, Collection<?> values) {
        // The toSet collector removes duplicates by Field.equals first, then the sorted set
        // removes them again by its comparator.
        Collection<Field> f = values.stream()
                .map(v -> new Field(key, v, visibility))
                .collect(Collectors.toSet());
        return with(f);
    }
    
    /**
     * Adds the given fields to this set.
     *
     * @param fields the fields to add
     * @return this field set
     */
    public FieldSet with(Field ... fields) {
        Collection<Field> f = Arrays.asList(fields);
        return with(f);
    }
    
    /**
     * Adds the given fields to this set.
     *
     * @param fields the fields to add
     * @return this field set
     */
    public FieldSet with(Collection<Field> fields) {
        // AbstractCollection.addAll calls add for each element, so every field goes through the
        // sorted set and its comparator.
        this.addAll(fields);
        return this;
    }
    
    /**
     * Adds the given field set to this set.
     *
     * @param fields the field set to add
     * @return this field set
     */
    public FieldSet with(FieldSet fields) {
        // This reads the other set's backing set directly, not through its iterator.
        return with(fields.fields);
    }
    
    /** @inheritDoc */
    @Override
    public int hashCode() {
        // The sum of the fields' hashes, as for any Set holding the same fields.
        return fields.hashCode();
    }
    
    /**
     * Returns a flag signaling whether the current set and the given set have the same fields.
     *
     * @param obj the object to test
     * @return whether the current set and the given set have the same fields
     */
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        } else if (this == obj) {
            return true;
        } else if (!(obj instanceof Set)) {
            return false;
        }
        // TreeSet equality checks size and containsAll, so elements are matched through
        // compareFields.
        return fields.equals(obj);
    }
    
    /**
     * Compares the given fields first by key, then visibility, then value.
     *
     * @param a the first field
     * @param b the second field
     * @return a negative integer, zero, or a positive integer as the first argument is less than, equal to, or greater
     * than the second
     */
    private static int compareFields(Field a, Field b) {
        // Fields are ordered by key, then visibility, then value. Values are compared by their
        // strings, so 10 sorts before 9 ("10" < "9").
        int c = a.getKey().compareTo(b.getKey());
        if (0 == c) {
            c = a.getVisibility().compareTo(b.getVisibility());
            if (0 == c) {
                // Objects.compare returns 0 when both values are null. If only one value is null,
                // toString is called on null.
                c = Objects.compare(a.getValue(), b.getValue(), Comparator.comparing(Object::toString, String::compareTo));
            }
        }
        return c;
    }
    
}
