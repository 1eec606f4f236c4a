// Stand-in for the app API's payload codec (not served here): a request or response body crosses
// the wire as the Base64 of its UTF-8 JSON text. The API server stand-in (server.ApiServer) uses
// the same codec.
package codec;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class PayloadCodec {
    private PayloadCodec() {
    }

    public static String encode(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
