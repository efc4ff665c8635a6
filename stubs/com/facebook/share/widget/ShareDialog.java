/*
 * Stand-in for the Facebook SDK's ShareDialog: show opens the stand-in share screen
 * (ShareActivity) for a result, with the content and the mode. A link can always be shown; a photo
 * only when the Facebook app (com.facebook.katana) is installed, and not in the web or feed
 * dialog. The screen's result: RESULT_OK with a post id shares, RESULT_OK without one is an error,
 * any other result cancels; a result with no data tells nothing and calls nothing.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareActivity;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.util.ArrayList;

public class ShareDialog {
    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private final Activity activity;
    private int requestCode;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareContent content) {
        return canShow(content, Mode.AUTOMATIC);
    }

    public boolean canShow(ShareContent content, Mode mode) {
        if (content instanceof ShareLinkContent) {
            return true;
        }
        if (mode == Mode.WEB || mode == Mode.FEED) {
            return false;
        }
        try {
            activity.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.requestCode = requestCode;
        callbackManager.register(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data == null) {
                    return;
                }
                String postId = data.getStringExtra(ShareActivity.EXTRA_POST_ID);
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (postId != null) {
                    callback.onSuccess(new Sharer.Result(postId));
                } else {
                    callback.onError(new FacebookException(data.hasExtra(ShareActivity.EXTRA_ERROR)
                            ? data.getStringExtra(ShareActivity.EXTRA_ERROR) : "share returned no post"));
                }
            }
        });
    }

    public void show(ShareContent content) {
        open(content, Mode.AUTOMATIC.name());
    }

    public void show(ShareContent content, Mode mode) {
        open(content, mode.name());
    }

    private void open(ShareContent content, String mode) {
        Intent screen = new Intent(activity, ShareActivity.class).putExtra(ShareActivity.EXTRA_MODE, mode);
        if (content instanceof ShareLinkContent) {
            screen.putExtra(ShareActivity.EXTRA_LINK, String.valueOf(((ShareLinkContent) content).getContentUrl()));
        } else {
            ArrayList<Bitmap> photos = new ArrayList<>();
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                photos.add(photo.getBitmap());
            }
            screen.putParcelableArrayListExtra(ShareActivity.EXTRA_PHOTOS, photos);
        }
        // requestCode is 0 until registerCallback sets it, while the SDK's dialog has its own
        // default request code.
        activity.startActivityForResult(screen, requestCode);
    }
}
