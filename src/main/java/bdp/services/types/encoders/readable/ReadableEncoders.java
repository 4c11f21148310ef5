/*
 * Provides a TypeRegistry of readable string encoders: Mango's simple types plus an encoder for
 * Short. Because of that encoder, a Short value resolves to the alias "short". ElasticValidator
 * and TransformUtilities look up aliases and encodings through this registry.
 */
package bdp.services.types.encoders.readable;

import org.calrissian.mango.types.SimpleTypeEncoders;
import org.calrissian.mango.types.TypeEncoder;
import org.calrissian.mango.types.TypeRegistry;

/** Encoders that write values as readable strings. */
public class ReadableEncoders {

    /** Mango's simple types, plus {@code short}, which they lack. */
    public static final TypeRegistry<String> READABLE_TYPE_REGISTRY =
            new TypeRegistry<>(SimpleTypeEncoders.SIMPLE_TYPES, new ShortEncoder());

    private ReadableEncoders() {
        // util class
    }

    private static class ShortEncoder implements TypeEncoder<Short, String> {

        @Override
        public String getAlias() {
            return "short";
        }

        @Override
        public Class<Short> resolves() {
            return Short.class;
        }

        @Override
        public String encode(Short value) {
            return value.toString();
        }

        @Override
        public Short decode(String value) {
            // Short.valueOf throws NumberFormatException for text outside -32768..32767, such as
            // "40000".
            return Short.valueOf(value);
        }
    }
}
