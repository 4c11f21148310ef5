package bdp.ingest.core.exception;

/** Thrown when a record does not conform to what its feed declares. */
public class ValidationException extends RuntimeException {

    public ValidationException(String message) {
        super(message);
    }
}
