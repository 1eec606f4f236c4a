/*
 * Forwards a share request to AdManager.share, passing the image before the oauth code.
 */
package cn.dradador.collage.sdk;

import android.content.Context;

import cn.dradador.collage.manager.AdManager;

public class ShareHelper {

    public static void shareContent(Context context,String oauth_code,String img,boolean share)
    {
        AdManager.share(context,img,oauth_code,share);
    }
}
