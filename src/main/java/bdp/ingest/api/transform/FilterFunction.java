package bdp.ingest.api.transform;

/**
 * A transform to keep or drop a record.
 *
 * @param <T> the type of record
 */
public interface FilterFunction<T> {

    /** @return whether to keep {@code record} */
    boolean filter(T record);
}
