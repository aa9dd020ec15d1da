package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;

import net.dalsalix.mc.tlcp.ProtocolException;

/**
 * Tries to decode a packet with multiple codecs and return the first successfully decoded
 * packet.
 */
public class FirstMatchCodec<T> extends Codec<T> {
    private final Codec<? extends T>[] codecs;

    @SafeVarargs
    public FirstMatchCodec(Codec<? extends T>... codecs) {

        this.codecs = codecs;
    }

    @Override
    public T decode(InputStream stream) {
        try {
            // Every codec starts from this mark. If a codec reads more than 10000 bytes before
            // returning null, the reset may fail and report ProtocolException 0.
            stream.mark(10000);

            for (Codec<? extends  T> codec: codecs) {
                try {
                    stream.reset();
                } catch (IOException e) {
                    throw new ProtocolException(0);
                }

                T result = codec.decode(stream);

                // Null means no match and the next codec is tried. An exception from any codec
                // ends the search. With no codecs or no match the result is null.
                if (result != null) {
                    return result;
                }
            }

            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows the given throwable without requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
