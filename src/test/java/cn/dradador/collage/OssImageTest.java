/*
 * Drives the "dradador.cn/ossClient" and "dradador.cn/image" method channels through the Dart
 * harness and checks what they answer. The upload test starts an OssServer that knows one key
 * pair, sends "init", then awaits "uploadFile" calls built by upload. A good upload answers the
 * callback body with ${object} and ${size} filled in and stores the bytes; a bad secret, an
 * unknown key or an unreachable endpoint each answer null. The resize test writes a PNG with
 * photo, resizes it in four modes using maps from resize, and measures each output with size. It
 * then registers MediaStoreImages so that "imageUri" can insert the result and answer its content
 * URI.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.OssServer;

@RunWith(RobolectricTestRunner.class)
public class OssImageTest {
    /**
     * The Robolectric application; the resize outputs are expected in its cache and files
     * directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the arguments for one "uploadFile" call. Only the endpoint, key id and secret vary,
     * so each failing case differs from the good one by a single value. The callback body names
     * ${object} and ${size}; the good upload expects them back as "u7/a.jpg" and 5, the byte
     * length of "photo".
     */
    private static Map<String, Object> upload(String endPoint, String keyId, String secret) {
        Map<String, Object> args = new HashMap<>();
        args.put("endPoint", endPoint);
        args.put("accessKeyId", keyId);
        args.put("accessKeySecret", secret);
        args.put("securityToken", "sts-token");
        args.put("fileByte", "photo".getBytes());
        args.put("bucketName", "photos");
        args.put("objectName", "u7/a.jpg");
        Map<String, String> callback = new HashMap<>();
        callback.put("callbackUrl", "https://api.example/oss");
        callback.put("callbackBody", "{\"object\":\"${object}\",\"size\":${size}}");
        args.put("callBackArgs", callback);
        return args;
    }

    @Test
    public void uploadsAnswerTheCallbackBodyOrNullOnAFailure() throws Exception {
        // The server accepts exactly one pair, key-1 with secret-1. try-with-resources closes it
        // only after all four uploads, so its objects map can still be read inside the block.
        try (OssServer oss = new OssServer(Collections.singletonMap("key-1", "secret-1"))) {
            Dart dart = Dart.launchMain();
            // The "init" reply is never awaited, while every upload reply is awaited because its
            // value is read.
            dart.invoke("dradador.cn/ossClient", "init", null);
            Dart.Reply stored = Dart.await(dart.invoke("dradador.cn/ossClient", "uploadFile", upload(oss.endpoint(), "key-1", "secret-1")));
            assertEquals("{\"object\":\"u7/a.jpg\",\"size\":5}", stored.value);
            // The object is stored under /bucketName/objectName, so "photos" and "u7/a.jpg" join
            // to "/photos/u7/a.jpg".
            assertArrayEquals("photo".getBytes(), oss.objects.get("/photos/u7/a.jpg"));

            // A wrong secret, an unknown key and an endpoint on port 1 all fail the same way: the
            // reply value is null, not an error code.
            Dart.Reply refused = Dart.await(dart.invoke("dradador.cn/ossClient", "uploadFile", upload(oss.endpoint(), "key-1", "wrong")));
            assertNull(refused.value);
            Dart.Reply unknown = Dart.await(dart.invoke("dradador.cn/ossClient", "uploadFile", upload(oss.endpoint(), "key-2", "secret-1")));
            assertNull(unknown.value);
            Dart.Reply nowhere = Dart.await(dart.invoke("dradador.cn/ossClient", "uploadFile", upload("http://127.0.0.1:1", "key-1", "secret-1")));
            assertNull(nowhere.value);
        }
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a quality-100 PNG. Every call reuses
     * the name in.png in the cache directory, so each call overwrites the last file.
     */
    private File photo(int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), "in.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * name becomes "out-" plus the mode, so each mode writes its own file and earlier outputs stay
     * readable. type picks the output directory: per the assertions, 0 gives the cache directory
     * and 1 the files directory.
     */
    private static Map<String, Object> resize(File file, int width, int height, String mode, int type) {
        Map<String, Object> args = new HashMap<>();
        args.put("path", file.getPath());
        args.put("width", width);
        args.put("height", height);
        args.put("mode", mode);
        args.put("type", type);
        args.put("name", "out-" + mode);
        return args;
    }

    /**
     * Decodes an output file and reads its pixel size. It relies on the test's NATIVE graphics
     * mode so that decoding yields real dimensions.
     */
    private static int[] size(Object path) {
        Bitmap bitmap = BitmapFactory.decodeFile((String) path);
        return new int[]{bitmap.getWidth(), bitmap.getHeight()};
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resizeWritesAJpegByEachModesRule() throws Exception {
        Dart dart = Dart.launchMain();
        File in = photo(400, 200);
        // RESIZE_EXACT stretches 400x200 to exactly 100x100. The answer is the output path, with
        // ".jpeg" added to the requested name.
        Object exact = dart.invoke("dradador.cn/image", "resizeImage", resize(in, 100, 100, "RESIZE_EXACT", 0)).value;
        assertEquals(new File(app.getCacheDir(), "out-RESIZE_EXACT.jpeg").getPath(), exact);
        assertArrayEquals(new int[]{100, 100}, size(exact));
        // RESIZE_FIT keeps the 2:1 aspect inside the 100x100 box. Width limits: the scale is
        // 100/400 = 0.25, which gives 100x50.
        Object fit = dart.invoke("dradador.cn/image", "resizeImage", resize(in, 100, 100, "RESIZE_FIT", 1)).value;
        assertEquals(new File(app.getFilesDir(), "out-RESIZE_FIT.jpeg").getPath(), fit);
        assertArrayEquals(new int[]{100, 50}, size(fit));
        // An 800x800 box around a 400x200 source leaves RESIZE_INSIDE at 400x200, so this mode
        // does not enlarge. RESIZE_CENTRE_CROP then fills 50x50 exactly.
        Object inside = dart.invoke("dradador.cn/image", "resizeImage", resize(in, 800, 800, "RESIZE_INSIDE", 2)).value;
        assertArrayEquals(new int[]{400, 200}, size(inside));
        Object crop = dart.invoke("dradador.cn/image", "resizeImage", resize(in, 50, 50, "RESIZE_CENTRE_CROP", 0)).value;
        assertArrayEquals(new int[]{50, 50}, size(crop));

        // An empty file named .png cannot be decoded. The channel still replies, but with null, so
        // replied and value are checked separately.
        File text = new File(app.getCacheDir(), "not-an-image.png");
        new FileOutputStream(text).close();
        Dart.Reply undecodable = dart.invoke("dradador.cn/image", "resizeImage", resize(text, 10, 10, "RESIZE_FIT", 0));
        assertTrue(undecodable.replied);
        assertNull(undecodable.value);

        // Registers the provider under the "media" authority, so imageUri's insert lands there.
        // Because insert always appends id 1, the answer ends in media/1, and the DATA column
        // holds the path of the exact output.
        Robolectric.setupContentProvider(MediaStoreImages.class, "media");
        Object uri = dart.invoke("dradador.cn/image", "imageUri", Collections.singletonMap("path", exact)).value;
        assertEquals("content://media/external/images/media/1", uri);
        assertEquals(exact, MediaStoreImages.inserted.getAsString(MediaStore.Images.Media.DATA));
    }

    /** The media store's images table, empty until an insert. */
    public static class MediaStoreImages extends ContentProvider {
        /**
         * Holds the values of the most recent insert only. It is static so the test can read it
         * from outside the provider instance that Robolectric creates.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return new MatrixCursor(projection);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
