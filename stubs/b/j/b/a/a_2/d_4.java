// Stand-in for the app API's payload codec (obfuscated in the app; not served here): a request
// or response body crosses the wire as the Base64 of its UTF-8 JSON text. The API server
// stand-in (server.ApiServer) uses the same codec.
package b.j.b.a.a_2;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class d_4 {
    private d_4() {
    }

    /** encode */
    public static String b(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /** decode */
    public static String a(String encoded) {
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}
