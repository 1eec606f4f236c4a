/*
 * Handles Flutter share calls by building ACTION_SEND or ACTION_SEND_MULTIPLE intents, wrapping
 * them in a chooser and starting it. For a file share, the share folder in the external cache is
 * emptied first. Each path outside external storage is then copied into that folder, and every
 * file becomes a content URI, taken from MediaStore for image shares or from the FileProvider
 * otherwise. Read and write access to those URIs is then granted to every app that can take the
 * intent.
 */
package cn.dradador.collage.plugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shares text or files through the system chooser on "dradador.cn/share", optionally aimed at a
 * fixed QQ or WeChat activity. Only the application context is kept, so started activities need
 * NEW_TASK.
 */
public class SharePlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

  /**
   * Application context from the engine binding; requireContext throws while it is null.
   */
  private Context context = null;
  /**
   * Created on engine attach; activity detach only unhooks its handler, and activity attach hooks
   * it back.
   */
  private MethodChannel channel;

  /**
   * Clear all shared files
   */
  private void clearShareCache() {
    // Deletes only the direct children, then the folder, so copies made by the previous shareFiles
    // call are gone.
    File dir = getShareDir();
    if (dir.exists()) {
      File[] files = dir.listFiles();
      for (File file : files) {
        //noinspection ResultOfMethodCallIgnored
        file.delete();
      }
      //noinspection ResultOfMethodCallIgnored
      dir.delete();
    }
  }

  private Context requireContext() {
    if (context == null)
      throw new IllegalStateException("Both context and activity are null");
    return context;
  }

  private File getShareDir()
  {
    // Folder under the app's external cache directory that holds the copies made by
    // copyToShareDir.
    return new File(requireContext().getExternalCacheDir(), "share");
  }

  private void releaseChannel() {

    channel.setMethodCallHandler(null);
  }

  @Override
  public void onAttachedToEngine(@NotNull FlutterPluginBinding binding) {
    setUpChannel(binding.getApplicationContext(), null, binding.getBinaryMessenger());
  }

  @Override
  public void onDetachedFromEngine(@NotNull FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    channel = null;
  }

  @Override
  public void onMethodCall(@NotNull MethodCall call, @NotNull MethodChannel.Result result) {
    switch (call.method) {
      case "share": {
        // type is unboxed to int, so the call must carry an integer type, and shareText throws
        // when the text is empty.
        shareText((String) call.argument("text"), (String) call.argument("subject"), (int) call.argument("type"));
        result.success(null);
        break;
      }
      case "shareFiles": {
        io.flutter.Log.d("sss","shareFiles ");
        // An IOException from copying is reported as a channel error whose code is the exception
        // message.
        List<String> paths = (List<String>) call.argument("paths");
        List<String> mimeTypes = (List<String>) call.argument("mimeTypes");
         String text = (String) call.argument("text");
        String subject = (String) call.argument("subject");
        int type = call.argument("type");
        try {
          shareFiles(paths, mimeTypes, text,subject,type);
          result.success(null);
        } catch (IOException e) {
          e.printStackTrace();
          result.error(e.getMessage(),null,null);
        }
        break;
      }
      default:
      break;
    }
  }

  @Override
  public void onDetachedFromActivity() {
    releaseChannel();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NotNull ActivityPluginBinding binding) {
    onAttachedToActivity(binding);
  }

  private boolean isInExternalStorage(File file) {
    try {
      // Compares canonical paths, so symlinks and ".." segments can't misplace a file; a file in
      // internal app storage is outside and gets copied, while one under external storage is
      // shared in place. Any IOException counts as outside.
      String path = file.getCanonicalPath();
      @SuppressWarnings("deprecation")
      File externalDir = Environment.getExternalStorageDirectory();
      return externalDir != null && path.startsWith(externalDir.getCanonicalPath());
    } catch (IOException e) {
      return false;
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity();
  }

  private void setUpChannel(Context context, Activity activity, BinaryMessenger messenger) {
    // Stores the context and opens the channel with this object as the handler.
    this.context = context;
    channel = new MethodChannel(messenger, "dradador.cn/share");
    channel.setMethodCallHandler(this);
  }

  void shareText(String text, @Nullable String subject, int type) {
    if (text == null || text.isEmpty()) {
      throw new IllegalArgumentException("Non-empty text expected");
    }

    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_TEXT,text);
      shareIntent.putExtra(Intent.EXTRA_SUBJECT,subject);
      shareIntent.setType("text/plain");

      // Types 1 and 2 pin the intent to a fixed component; any other value leaves it open to every
      // text handler.
      if(type == 1) {
          shareIntent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
      }else if(type==2) {
        shareIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
      }

      shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Chooser with no title; startShareIntent adds NEW_TASK to it too.
      Intent intents = Intent.createChooser(shareIntent, null);
     startShareIntent(intents);
  }

  void shareFiles(List<String> paths,List<String> mimeTypes, @Nullable String text, @Nullable String subject, int type) throws IOException {
    if (paths == null || paths.isEmpty()) {
      throw new IllegalArgumentException("Non-empty path expected");
    }

    // Runs before any new copy is made, so copyToShareDir only meets names already used within
    // this same share.
    clearShareCache();
    //get uris
    ArrayList<Uri> uris = toContentUris(paths,mimeTypes);

    Intent shareIntent = new Intent();
    if (uris.size() == 1) {
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));

      shareIntent.setType(mimeTypes.isEmpty() || mimeTypes.get(0) == null ? "*/*" : mimeTypes.get(0));
    } else {
      shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
      shareIntent
          .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
      shareIntent.setType(mimeTypes.isEmpty() || mimeTypes.get(0) == null ? "*/*" : mimeTypes.get(0));
    }
    if (text != null) {
      shareIntent.putExtra(Intent.EXTRA_TEXT, text);
    }

    if (subject != null) {
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    // Lets the chosen app read the stream URIs.
    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

    // Type 3 is only accepted here, adding a third fixed component that shareText doesn't handle.
    if(type == 1) {
      shareIntent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
    }else if(type == 2){
      shareIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
    }else if(type == 3){
      shareIntent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
    }
    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Intent intents = Intent.createChooser(shareIntent, null);
    // to have full access to the files for all the targets
    List<ResolveInfo> resInfoList = requireContext().getPackageManager()
        .queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
    // Grants read and write on every URI to each package that can take the share.
    for (ResolveInfo resolveInfo : resInfoList) {
      // For example, two URIs and three matching packages lead to six grant calls.
      String packageName = resolveInfo.activityInfo.packageName;
      for (Uri uri : uris) {
        requireContext().grantUriPermission(packageName, uri,
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
    }

    startShareIntent(intents);
  }

  private void startShareIntent(Intent intent) {
    // The chooser is started from the application context, which needs NEW_TASK.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  private ArrayList<Uri> toContentUris(List<String> paths,List<String> mimeTypes) throws IOException {
    ArrayList<Uri> uris = new ArrayList<>(paths.size());
    for (String path : paths) {
      File file = new File(path);

      if (!isInExternalStorage(file)) {
        // files outside external storage are copied into the share cache dir first
        file = copyToShareDir(file);
      }

      Uri uri;
      if (mimeTypes != null && mimeTypes.size() > 0 && mimeTypes.get(0).equals("image/*")
          && (uri = getMediaUri(context,file)) != null) {
        uris.add(uri);
      } else {
        uris.add(
                FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".flutter.share_provider", file));
      }
    }
    for(Uri uri:uris){
 io.flutter.Log.d("sss","getUrisForPaths "+uri.toString());
    }
    return uris;
  }
/**
 * Looks up the image row whose DATA column equals the file path and builds a URI from its _ID; if
 * no row matches, a row holding only that path is inserted and its URI returned, which is null
 * when the insert fails.
 */
public static Uri getMediaUri(Context context, File ephemeralFile) {
  Uri mediaUri = null;
  String filePath = ephemeralFile.getAbsolutePath();
  Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
  if (cursor != null) {
    if (cursor.moveToFirst()) {
      int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
      int id = cursor.getInt(idIndex);
      mediaUri = Uri.withAppendedPath(Uri.parse("content://media/external/images/media"), "" + id);
    }
    cursor.close();
  }
  if (mediaUri == null) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DATA, filePath);
    mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
  }
  return mediaUri;
}
  /**
   * Copies keep the original name; a name already taken in this share gets a number in front.
   */
  private File copyToShareDir(File original) throws IOException {
    File dir = getShareDir();
    if (!dir.exists()) {
      //noinspection ResultOfMethodCallIgnored
      dir.mkdirs();
    }
    // For example, when photo.jpg and 1_photo.jpg already exist, the loop settles on 2_photo.jpg.
    File copied = new File(dir, original.getName());
    for (int i = 1; copied.exists(); i++) {
      copied = new File(dir, i + "_" + original.getName());
    }
    copyFile(original, copied);
    return copied;
  }

  private static void copyFile(File original, File copied) throws IOException {
    // Copies in 1 KB chunks until read returns no more bytes; both streams close even when a read
    // or write throws.
    try (InputStream in = new FileInputStream(original)) {
      try (OutputStream out = new FileOutputStream(copied)) {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) > 0) {
          out.write(buffer, 0, len);
        }
      }
    }
  }

  @Override
  public void onAttachedToActivity(@NotNull ActivityPluginBinding binding) {
    // Rehooks the handler that onDetachedFromActivity removed; needs the channel that engine
    // attach created.
    channel.setMethodCallHandler(this);
  }

}
