/*
 * Shows a share action sheet for one piece of content and sends it to the chosen channel: WeChat,
 * QQ or Sina Weibo through Umeng's ShareAction, the clipboard, or the SMS app. The constructor
 * only stores raw inputs. show() derives the per-channel fields (image, titles, text, url, link,
 * SMS body) from the type string, and onClick uses whatever show() left in them. Type should be
 * clue, topic, browser, invite or notice; any other value, or null, leaves those fields null.
 */
package com.aldelin.linkage.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Random;

public class InviteShare implements View.OnClickListener {

    private Activity activity;

    private ActionSheetDialog dialog;

    private ClipboardManager clipboard;
    private ClipData clipData;

    private String inviteCode;
    private String downloadUrl;
    private int[] shareContents = {R.string.share_content1, R.string.share_content2, R.string.share_content3};

    /**
     * Constructor inputs, plus fields that show() computes for the channels; link is what
     * copy-link places on the clipboard and smsBody is the SMS text.
     */
    private String shareUrl, title, shareTitle, content, id, imageUrl, type, text, url, link, smsBody;
    private UMImage image;

    public InviteShare(Activity ct, String shareUrl, String title, String content, String id, String imageUrl, String type) {
        activity = ct;
        this.shareUrl = shareUrl;
        this.title = title;
        this.content = content;
        this.id = id;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    /**
     * Suppresses lint's format-argument check for the getString calls that fill templates. Must be
     * called before any button works, because it sets the listeners, the clipboard and every
     * derived field.
     */
    @SuppressLint("StringFormatMatches")
    public void show() {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_share_item_operation, null);
        dialog = ActionSheetHelper.createActionSheet(activity, view);
        dialog.show();
        clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
        // The invite code is taken only when non-empty; otherwise the field keeps its previous
        // value, which is null on a fresh object.
        if (!TextUtils.isEmpty(App.getInstance().getUser().getInviteCode())) {
            inviteCode = App.getInstance().getUser().getInviteCode();
        }
        downloadUrl = "http://downloads.example/appdownload/app?mobileType=1&appType=1";
        // Index 0, 1 or 2, used only by the invite type to pick one of the shareContents
        // templates.
        int random = new Random().nextInt(3);
        if (type != null) {
            if (type.equals("clue")) {
                image = imageUrl != null ? new UMImage(activity, imageUrl) : new UMImage(activity, R.drawable.app_launcher);
                shareTitle = activity.getString(R.string.clue_share_title);
                text = content;
                // Clue URLs fill the template with shareUrl, 0 and id, while topics use 5. Every
                // single space is then replaced with %20.
                url = activity.getString(R.string.share_acitve_url, shareUrl, 0, id);
                url = url.replaceAll(" ", "%20");
                // The SMS text keeps at most the first 30 characters of content, followed by a
                // space and the URL, so a 45-character post contributes only its first 30
                // characters. content must be non-null here.
                smsBody = content.length() <= 30 ? content + " " + url : content.substring(0, 30) + " " + url;
                link = url;
            } else if (type.equals("topic")) {
                image = imageUrl != null ? new UMImage(activity, imageUrl) : new UMImage(activity, R.drawable.app_launcher);
                shareTitle = activity.getString(R.string.topic_share_title);
                text = content;
                url = activity.getString(R.string.share_acitve_url, shareUrl, 5, id);
                url = url.replaceAll(" ", "%20");
                smsBody = content.length() <= 30 ? content + " " + url : content.substring(0, 30) + " " + url;
                link = url;
            } else if (type.equals("browser")) {
                // Browser shares put the unmodified shareUrl, not the %20 version, into the SMS
                // body and the copied link.
                image = new UMImage(activity, R.drawable.app_launcher);
                shareTitle = title != null ? title : "  ";
                text = content;
                url = shareUrl;
                url = url.replaceAll(" ", "%20");
                smsBody = content.length() <= 30 ? content + " " + shareUrl : content.substring(0, 30) + " " + shareUrl;
                link = shareUrl;
            } else if (type.equals("invite")) {
                image = new UMImage(activity, R.drawable.app_launcher);
                shareTitle = "  ";
                // The formatted invite text becomes the SMS body and the copied link as well.
                text = activity.getString(shareContents[random], inviteCode, downloadUrl);
                url = downloadUrl;
                smsBody = text;
                link = text;
            } else if (type.equals("notice")) {
                image = new UMImage(activity, R.drawable.app_launcher);
                shareTitle = title != null ? title : "  ";
                text = content;
                url = activity.getString(R.string.share_notice_url, shareUrl, id);
                url = url.replaceAll(" ", "%20");
                // Notice SMS text uses the title instead of the content; a null title appears as
                // the text null.
                smsBody = title + " " + url;
                link = url;
            }
        }
        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.share_scene).setOnClickListener(this);
        view.findViewById(R.id.share_friends).setOnClickListener(this);
        view.findViewById(R.id.qq_scene).setOnClickListener(this);
        view.findViewById(R.id.qq_zone).setOnClickListener(this);
        view.findViewById(R.id.wb_sina).setOnClickListener(this);
        view.findViewById(R.id.copy_link).setOnClickListener(this);
        view.findViewById(R.id.share_note).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The sheet closes first, whichever button was pressed.
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.dismiss();
        }
        switch (view.getId()) {
            case R.id.share_scene:
                // WeChat sessions send no image for invites, only the title, text and url.
                new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN)
                        .withMedia(!"invite".equals(type) ? image : null)
                        .setCallback(shareListener)
                        .withTitle(shareTitle)
                        .withText(text)
                        .withTargetUrl(url)
                        .share();
                break;
            case R.id.share_friends:
                // WeChat Moments uses text as the title too.
                new ShareAction(activity).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                        .withMedia(!"invite".equals(type) ? image : null)
                        .setCallback(shareListener)
                        .withTitle(text)
                        .withText(text)
                        .withTargetUrl(url)
                        .share();
                break;
            case R.id.qq_scene:
                new ShareAction(activity).setPlatform(SHARE_MEDIA.QQ)
                        .withMedia(image)
                        .setCallback(shareListener)
                        .withTitle(shareTitle)
                        .withText(text)
                        .withTargetUrl(url)
                        .share();
                break;
            case R.id.qq_zone:
                new ShareAction(activity).setPlatform(SHARE_MEDIA.QZONE)
                        .withMedia(image)
                        .setCallback(shareListener)
                        .withTitle(shareTitle)
                        .withText(text)
                        .withTargetUrl(url)
                        .share();
                break;
            case R.id.wb_sina:
                // Weibo always shares a QR image, taken from the area's qRCode when it is
                // non-empty and otherwise from a bundled drawable. This overwrites the image built
                // in show(), and for invites it also sets url to null.
                if (!TextUtils.isEmpty(App.getInstance().getAreaEntity().qRCode)) {
                    image = new UMImage(activity, App.getInstance().getAreaEntity().qRCode);
                } else {
                    image = new UMImage(activity, R.drawable.custom_ercode);
                }
                if ("invite".equals(type)) {
                    url = null;
                }
                new ShareAction(activity).setPlatform(SHARE_MEDIA.SINA)
                        .withMedia(image)
                        .setCallback(shareListener)
                        .withText(text)
                        .withTargetUrl(url)
                        .share();
                break;
            case R.id.copy_link:
                // Copies link, which for invites is the whole message text.
                clipData = ClipData.newPlainText("text", link);
                clipboard.setPrimaryClip(clipData);
                ToastUtil.showToast(activity, "复制成功");
                break;
            case R.id.share_note:
                // Opens the messaging app with smsBody in the sms_body extra; the result, under
                // request code 1002, goes to the host activity.
                Uri uri = Uri.parse("smsto:");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("sms_body", smsBody);
                intent.setType("vnd.android-dir/mms-sms");
                activity.startActivityForResult(intent, 1002);
                break;
        }
    }

    /**
     * Each platform outcome (success, failure or cancel) is reported only as a short toast.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(activity, " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(activity, " 分享失败啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(activity, " 分享取消了", Toast.LENGTH_SHORT).show();
        }
    };
}
