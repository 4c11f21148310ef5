package bdp.ingest.api.transform;

/**
 * A transform to replace a record.
 *
 * @param <T> the type of record
 */
public interface MapFunction<T> {

    /** @return the record that replaces {@code record} */
    T map(T record);
}
