/*
 * Robolectric tests that drive the app's share and sign-in method channels through the Dart helper
 * and check what reaches the Android side. Each test launches the main activity, invokes a channel
 * method with an argument map, and then reads the shadows for the results: started intents,
 * toasts, dialogs, the clipboard, requested permissions and copied files. The "dradador.cn/umeng"
 * channel needs "init" first and covers sharing by type and sign-in. The "dradador.cn/share"
 * channel sends text or files through a chooser. Registering a package with the shadow package
 * manager decides whether the app-specific branch or its failure branch runs.
 */
package cn.dradador.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;

import cn.dradador.collage.plugin.UmengPlugin;

import io.flutter.embedding.engine.plugins.FlutterEngineConnectionRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sydeto.zmxj.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Channel name shared by every umeng call below; it must match the name the plugin registers,
     * or invoke reaches no handler.
     */
    private static final String UMENG = "dradador.cn/umeng";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a PackageInfo that carries only a package name, which is enough for the code under
     * test to treat that app as installed. It is package-visible and static, so other tests in
     * this package can call it without an instance.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The type value picks the branch, as the tests below show: 0 goes to com.tencent.mm, 1 first
     * asks for storage, 2 opens messaging, and any other value (9 here) opens the board dialog.
     */
    private static Map<String, Object> share(int type, String url) {
        Map<String, Object> args = new HashMap<>();
        args.put("url", url);
        args.put("title", "My collage");
        args.put("content", "Look at this");
        args.put("type", type);
        return args;
    }

    /**
     * Clears the queue of started activities after init, so the next getNextStartedActivity sees
     * only intents caused by the test's own share or sign-in call.
     */
    private Dart umeng() {
        Dart dart = Dart.launchMain();
        dart.invoke(UMENG, "init", null);
        shadowOf(app).clearNextStartedActivities();
        return dart;
    }

    @Test
    public void initSetsUpTheShareManagerOnce() throws Exception {
        Dart dart = umeng();
        // The plugin instance is looked up from the engine the main activity owns. The private
        // shareHelper field is then read by reflection to compare it before and after a second
        // init.
        UmengPlugin plugin = (UmengPlugin) dart.main.get().getFlutterEngine().getPlugins().get(UmengPlugin.class);
        Field helper = UmengPlugin.class.getDeclaredField("shareHelper");
        helper.setAccessible(true);
        Object first = helper.get(plugin);
        // The repeated init must still reply, and assertSame then checks identity, so init keeps
        // the existing helper instead of building a new one.
        assertTrue(dart.invoke(UMENG, "init", null).replied);
        assertSame(first, helper.get(plugin));
    }

    @Test
    public void sharingToWeChatNeedsWeChatAndReportsItsAnswer() {
        Dart dart = umeng();
        // com.tencent.mm is not installed yet, so type 0 ends in the share_fail toast and starts
        // nothing.
        dart.invoke(UMENG, "share", share(0, "https://collage.example/p/1"));
        assertEquals(app.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());

        install("com.tencent.mm");
        dart.invoke(UMENG, "share", share(0, "https://collage.example/p/1"));
        Activity activity = dart.main.get();
        // The share is started for a result, so receiveResult below reaches the activity's result
        // handling, and that handling produces the success toast.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", sent.getPackage());
        // Only the ending is checked, because the text extra carries more before the URL.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://collage.example/p/1"));
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent());
        assertEquals(app.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingToQqAsksForStorageFirst() {
        Dart dart = umeng();
        // The URL is empty on purpose. The only permission requested is WRITE_EXTERNAL_STORAGE,
        // and because that app is not installed the fixed Chinese toast in the assertion is shown.
        dart.invoke(UMENG, "share", share(1, ""));
        String[] asked = shadowOf(dart.main.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Collections.singletonList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
        assertEquals("您需要安装QQ客户端", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingBySmsOpensMessagingAndOtherTypesOpenTheBoard() {
        Dart dart = umeng();
        dart.invoke(UMENG, "share", share(2, "https://collage.example/p/2"));
        // The SMS intent is read from the application shadow rather than the activity's, since it
        // is not started for a result. Its sms_body joins title, content and URL with "\n".
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("My collage\nLook at this\nhttps://collage.example/p/2", sms.getStringExtra("sms_body"));

        dart.invoke(UMENG, "share", share(9, "https://collage.example/p/3"));
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        // The copy entry is expected to be the last row of the board's list, at index count - 1.
        int copy = board.getListView().getAdapter().getCount() - 1;
        assertEquals(app.getString(R.string.umeng_sharebutton_copy), board.getListView().getAdapter().getItem(copy));
        // Clicking it puts the same newline-joined text as the SMS body into the clipboard and
        // shows the share_copied toast.
        shadowOf(board).clickOnItem(copy);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("My collage\nLook at this\nhttps://collage.example/p/3", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(app.getString(R.string.share_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void weChatSignInCompletesWithWhatWeChatHandsBack() {
        Dart dart = umeng();
        // Without com.tencent.mm, wechatLogin replies at once with error code "error".
        assertEquals("error", dart.invoke(UMENG, "wechatLogin", null).errorCode);

        install("com.tencent.mm");
        // The reply is kept, because its value only fills in once the sign-in result comes back.
        // While this sign-in is pending, qqLogin is turned away with "logining".
        Dart.Reply login = dart.invoke(UMENG, "wechatLogin", null);
        assertEquals("logining", dart.invoke(UMENG, "qqLogin", null).errorCode);
        Activity activity = dart.main.get();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", signIn.getPackage());
        // The openid extra of the result intent ends up in the map returned as the reply value.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("openid", "o-123"));
        assertEquals("o-123", ((Map<String, String>) login.value).get("openid"));

        // Once the first sign-in has completed, qqLogin no longer gets "logining". With only
        // com.tencent.mm installed, it answers "error" here.
        assertEquals("error", dart.invoke(UMENG, "qqLogin", null).errorCode);
    }

    /**
     * Argument map for shareFiles: the given paths, a single mime type, text, subject and type 0.
     */
    private Map<String, Object> files(List<String> paths) {
        Map<String, Object> args = new HashMap<>();
        args.put("paths", paths);
        args.put("mimeTypes", Collections.singletonList("text/plain"));
        args.put("text", "my notes");
        args.put("subject", "notes");
        args.put("type", 0);
        return args;
    }

    @Test
    public void textSharesGoThroughTheChooserAimedAtQqOrWeChat() {
        // Only the main activity is launched; the share channel needs no init call.
        Dart dart = Dart.launchMain();
        shadowOf(app).clearNextStartedActivities();
        Map<String, Object> args = new HashMap<>();
        args.put("text", "hello");
        args.put("subject", "hi");
        args.put("type", 1);
        dart.invoke("dradador.cn/share", "share", args);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is the chooser, and the real send intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Type 1 pins the send intent to a fixed component class. Type 0 below leaves the
        // component null, so the chooser lists every matching app.
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", send.getComponent().getClassName());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        args.put("type", 0);
        dart.invoke("dradador.cn/share", "share", args);
        assertNull(((Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getComponent());

        args.put("text", "");
        // Empty text is rejected through the reply's errorMessage, not through an exception.
        assertEquals("Non-empty text expected", dart.invoke("dradador.cn/share", "share", args).errorMessage);

        // Detaching and re-attaching the same activity reproduces an activity restart. The share
        // after it must still start a chooser, so the plugin has to take the activity handed to it
        // on attach.
        FlutterEngineConnectionRegistry activityLink = dart.main.get().getFlutterEngine().getActivityControlSurface();
        activityLink.detachFromActivity();
        activityLink.attachToActivity(dart.main.get());
        args.put("text", "after a restart");
        dart.invoke("dradador.cn/share", "share", args);
        Intent again = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("after a restart", again.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void filesAreCopiedToTheShareDirAndSharedThroughTheProvider() throws Exception {
        Dart dart = Dart.launchMain();
        shadowOf(app).clearNextStartedActivities();
        // The source lives in the private files dir. The check at 197 shows that a copy of it goes
        // to externalCacheDir/share under the same name, and the shared URI points at that copy.
        File notes = new File(app.getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("notes".getBytes());
        }
        dart.invoke("dradador.cn/share", "shareFiles", files(Collections.singletonList(notes.getPath())));
        Intent one = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, one.getAction());
        Uri stream = one.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI comes from the app's own provider authority, not a file: URI.
        assertEquals("net.sydeto.zmxj.flutter.share_provider", stream.getAuthority());
        assertTrue(new File(new File(app.getExternalCacheDir(), "share"), "notes.txt").exists());

        File more = new File(app.getFilesDir(), "more.txt");
        more.createNewFile();
        // Two paths switch the action to ACTION_SEND_MULTIPLE, with one URI per path in the
        // EXTRA_STREAM list.
        dart.invoke("dradador.cn/share", "shareFiles", files(Arrays.asList(notes.getPath(), more.getPath())));
        Intent several = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(2, several.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // An empty path list is refused through errorMessage.
        assertEquals("Non-empty path expected",
                dart.invoke("dradador.cn/share", "shareFiles", files(new ArrayList<>())).errorMessage);

        Robolectric.setupContentProvider(RefusingMediaStore.class, MediaStore.AUTHORITY);
        Map<String, Object> image = files(Collections.singletonList(notes.getPath()));
        image.put("mimeTypes", Collections.singletonList("image/*"));
        assertNull(dart.invoke("dradador.cn/share", "shareFiles", image).errorCode);
        Intent refused = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("net.sydeto.zmxj.flutter.share_provider", refused.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getAuthority());
    }

    /** A media store that keeps no rows and takes none. */
    public static final class RefusingMediaStore extends OssImageTest.MediaStoreImages {
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returning null is how a refused insert looks to the caller.
            return null;
        }
    }
}
