// Stand-in for the Facebook SDK's ShareDialog (not served here). No dialog is shown: the content
// it is shown with is kept in lastShared and the registered callback is told the share succeeded.
// A link share can always be shown (the app's only kind).
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public static volatile ShareLinkContent lastShared;

    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return ShareLinkContent.class.isAssignableFrom(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareLinkContent content) {
        lastShared = content;
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
