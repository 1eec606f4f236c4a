// Stand-in for the Umeng share and sign-in SDK (com.umeng.*, not served here): a share to SMS
// opens the messaging app with the text; a share to WeChat or QQ sends the text (or the web
// page's title, description and url) to that app, or fails when it is not installed (see
// UMShareAPI). open() shows the share board as a list dialog of the display list and the added
// buttons.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.util.ArrayList;
import java.util.List;

public class ShareAction {
    private final Activity activity;
    private final List<SnsPlatform> board = new ArrayList<>();
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private String text;
    private UMWeb web;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        for (SHARE_MEDIA media : platforms) {
            board.add(new SnsPlatform(media.name(), media.name(), media));
        }
        return this;
    }

    /**
     * icon and grayIcon are ignored in this stub, and the entry carries only showWord, keyWord and
     * SHARE_MEDIA.MORE; Umeng's share board draws these icons on the added button.
     */
    public ShareAction addButton(String showWord, String keyWord, String icon, String grayIcon) {
        board.add(new SnsPlatform(showWord, keyWord, SHARE_MEDIA.MORE));
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Only config.titleText is used here. The indicator and item-background settings of
     * ShareBoardConfig have no effect, unlike Umeng's board, which applies them.
     */
    public void open(ShareBoardConfig config) {
        String[] names = new String[board.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = board.get(i).mShowWord;
        }
        new AlertDialog.Builder(activity).setTitle(config.titleText).setItems(names, (dialog, which) -> {
            SnsPlatform picked = board.get(which);
            if (boardListener != null) {
                boardListener.onclick(picked, picked.mPlatform);
            } else {
                new ShareAction(activity).setPlatform(picked.mPlatform).withText(text).withMedia(web)
                        .setCallback(callback).share();
            }
        }).show();
    }

    public void share() {
        if (callback != null) {
            callback.onStart(platform);
        }
        // The thumbnail set on the UMWeb is never sent, only its title, description and url as
        // text.
        String body = web == null ? text : web.getTitle() + "\n" + web.getDescription() + "\n" + web.toUrl();
        if (platform == SHARE_MEDIA.SMS) {
            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", body));
            if (callback != null) {
                callback.onResult(platform);
            }
            return;
        }
        String appPackage = UMShareAPI.appPackage(platform);
        if (appPackage == null || !UMShareAPI.isInstalled(activity, appPackage)) {
            if (callback != null) {
                callback.onError(platform, new Throwable(platform + " app is not installed"));
            }
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setPackage(appPackage).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body);
        UMShareAPI.get(activity).awaitShareResult(platform, callback);
        activity.startActivityForResult(send, UMShareAPI.REQUEST_CODE_SHARE);
    }
}
