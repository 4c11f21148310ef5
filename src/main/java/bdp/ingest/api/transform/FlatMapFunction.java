package bdp.ingest.api.transform;

/**
 * A transform to turn a record into any number of records.
 *
 * @param <T> the type of record
 */
public interface FlatMapFunction<T> {

    /** @return the records that replace {@code record} */
    Iterable<T> flatMap(T record);
}
