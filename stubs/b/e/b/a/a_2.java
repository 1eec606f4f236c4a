// Stand-in for AppLog's channel reader (obfuscated in the app; not served here): the channel is
// the comment of the installed APK's zip, or "" when it has none.
package b.e.b.a;

import android.content.Context;

import java.io.IOException;
import java.util.zip.ZipFile;

public final class a_2 {
    private a_2() {
    }

    public static String d(Context context) {
        try (ZipFile apk = new ZipFile(context.getPackageCodePath())) {
            String comment = apk.getComment();
            return comment == null ? "" : comment.trim();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
