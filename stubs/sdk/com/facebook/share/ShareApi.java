// Stand-in for the Facebook SDK's ShareApi (not served here): a direct post without the dialog.
// Nothing is posted anywhere; the content is kept in lastShared and the callback told it succeeded.
package com.facebook.share;

import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;

public final class ShareApi {

    public static volatile ShareLinkContent lastShared;

    private ShareApi() {
    }

    public static void share(ShareLinkContent content, FacebookCallback<Sharer.Result> callback) {
        lastShared = content;
        if (callback != null) {
            callback.onSuccess(new Sharer.Result());
        }
    }
}
