package bdp.ingest.transforms.common;

import bdp.services.types.encoders.readable.ReadableEncoders;

/** Helpers shared by transforms. */
public class TransformUtilities {

    private TransformUtilities() {
        // util class
    }

    /** The value as the readable registry encodes it; a type the registry does not know as {@link String#valueOf}. */
    public static String valueAsString(Object value) {
        if (ReadableEncoders.READABLE_TYPE_REGISTRY.getAlias(value) == null) {
            return String.valueOf(value);
        }
        return ReadableEncoders.READABLE_TYPE_REGISTRY.encode(value);
    }
}
