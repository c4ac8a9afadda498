/*
 * Shows a bottom action sheet of operations on one item, either an information clue or a
 * casual-talk topic, and carries out the chosen operation through ClueApi. show() inflates the
 * sheet, decides from the publisher id and the current user whether delete or report is offered,
 * and labels the concern button from the item's concern state. Every button goes to onClick(View),
 * which dismisses the sheet, requires login and then dispatches. Follow, unfollow, delete and
 * show-state requests run asynchronously, report confirmed success to OperationListener and turn
 * failures into toasts, while the non-null one of information or topic picks the endpoint each
 * time.
 */
package com.aldelin.linkage.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.Analytics;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.InformationVo;
import com.aldelin.linkage.api.entity.TopicVo;
import com.aldelin.linkage.api.entity.User;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.ui.activity.ReportActivity;
import com.aldelin.linkage.util.ToastUtil;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.ActionSheetDialog;
import com.aldelin.mobilelibrary.widget.ActionSheetHelper;

/**
 * 实现对于信息的各种操作
 */
public class ClueOperationDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    Activity activity;
    private User user;
    /**
     * The action sheet created in show(); onClick(View) dismisses it before acting on any button.
     */
    ActionSheetDialog dialog;
    InformationVo information;
    TopicVo topic;
    /**
     * Concern flag copied from the item in show(): 0 makes the sheet offer follow and a click call
     * follow(), while any other value offers and calls unfollow(). It is -1 until show() runs.
     */
    private int concernState;
    OperationListener listener;
    /**
     * Analytics event name set through setMessage(); only follow() sends it, and only when it is
     * non-empty.
     */
    private String message;

    /**
     * Builds the sheet for an information item and leaves topic null, which is the condition every
     * later branch tests. The current user is captured here from App and used for ids, login
     * checks and permissions.
     */
    public ClueOperationDialog(Activity activity, InformationVo information, OperationListener listener) {
        this.concernState = -1;
        this.user = App.getInstance().getUser();
        this.listener = listener;
        this.activity = activity;
        this.information = information;
    }

    /**
     * Topic variant: information stays null, so every method takes its else branch and uses
     * topic.casualTalk.
     */
    public ClueOperationDialog(Activity activity, TopicVo topic, OperationListener listener) {
        this.concernState = -1;
        this.user = App.getInstance().getUser();
        this.listener = listener;
        this.activity = activity;
        this.topic = topic;
    }

    /**
     * Adds a concern, choosing the information or casual-talk endpoint by which field is set.
     * Success needs both a successful response and a true module value, and then the listener gets
     * onConcernChanged(true). A failed response or a false module shows the server's error
     * message. A transport error shows a no-network message when the device is offline, and
     * otherwise the exception's description.
     */
    private void follow() {
        // The event is logged before the request is sent, so it is recorded even when the follow
        // fails; unfollow() logs nothing.
        if (!TextUtils.isEmpty(message)) {
            Analytics.onEvent(activity, message);
        }

        if (this.information != null) {
            ClueApi.addConcern(this.activity, this.information.information.id, this.user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onConcernChanged(true);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
        } else {
            ClueApi.addConcernForCasualTalk(this.activity, this.topic.casualTalk.id, this.user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onConcernChanged(true);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
        }
    }

    /**
     * Mirror of follow() that removes the concern through the update endpoints and reports
     * onConcernChanged(false) on success, with the same toast handling on failure.
     */
    private void unfollow() {
        if (this.information != null) {
            ClueApi.updateConcern(this.activity, this.information.information.id, this.user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onConcernChanged(false);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
        } else {
            ClueApi.updateCasualTalkConcern(this.activity, this.topic.casualTalk.id, this.user.getId(), new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onConcernChanged(false);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
        }
    }

    /**
     * Only topics can change show state, so for information items this does nothing, matching
     * show(), which hides that button for information. The request passes 0 with the casual-talk
     * id and reports onStateChanged(2) on success.
     */
    private void changeShowState() {
        if (this.topic != null)
            ClueApi.updateInformationShowState(this.activity, this.topic.casualTalk.id, 0, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onStateChanged(2);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
    }

    /**
     * Opens the share sheet for this item with a null title. The image is the first attachment's
     * full file name only when hasImgAttach is set. The type string clue or topic selects the URL
     * template that InviteShare fills.
     */
    private void share() {
        InviteShare share = information != null ?
                new InviteShare(activity,
                        information.shareUrl,
                        null,
                        information.information.contentText,
                        String.valueOf(information.information.id),
                        information.hasImgAttach ? information.imgAttachFiles.get(0).physicsFullFileName : null,
                        "clue") :
                new InviteShare(activity,
                        topic.shareUrl,
                        null,
                        topic.casualTalk.contentText,
                        String.valueOf(topic.casualTalk.id),
                        topic.hasImgAttach ? topic.imgAttachFiles.get(0).physicsFullFileName : null,
                        "topic");
        share.show();
    }

    /**
     * Asks for confirmation before deleting. The ok label is on the negative button, which is the
     * one wired to this, so choosing it runs onClick(DialogInterface, int). The cancel-labelled
     * positive button has no listener and only closes the alert.
     */
    private void confirmDelete() {
        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(activity);
        builder.setMessage(R.string.delete_information);
        builder.setPositiveButton(R.string.cancel, null);
        builder.setNegativeButton(R.string.ok, this);
        builder.setCancelable(true);
        builder.setCanceledOnTouchOutside(true);
        builder.create().show();
    }

    /**
     * Must run before any button works, because it registers the click listeners and copies
     * concernState from the item.
     */
    public void show() {

        long userId;
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_square_item_operation, null);

        this.dialog = ActionSheetHelper.createActionSheet(activity, view);
        this.dialog.show();

        // The show-state control is offered only for topics, and only when the user's empower
        // state equals the string 1.
        if (information != null) {
            userId = information.information.publishUserId;
            concernState = information.concernState;
            view.findViewById(R.id.showState).setVisibility(View.GONE);
        } else {
            userId = topic.casualTalk.publishUserId;
            concernState = topic.concernState;
            if (user.getEmpowerState().equals("1")) {
                view.findViewById(R.id.showState).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.showState).setVisibility(View.GONE);
            }
        }
        // Delete goes to the item's publisher and report to everyone else. Evaluation order
        // matters: when the user is not logged in, parseLong is never reached and delete stays
        // visible, and onClick(View) enforces login later. Example: with publishUserId 42, user id
        // 42 sees delete and user id 7 sees report. Only the visible button of the pair gets a
        // listener.
        if (user.isLogin() && userId != Long.parseLong(user.getId())) {
            view.findViewById(R.id.delete).setVisibility(View.GONE);
            view.findViewById(R.id.delete_line).setVisibility(View.GONE);
            view.findViewById(R.id.report).setOnClickListener(this);
        } else {
            view.findViewById(R.id.report).setVisibility(View.GONE);
            view.findViewById(R.id.report_line).setVisibility(View.GONE);
            view.findViewById(R.id.delete).setOnClickListener(this);
        }
        TextView concernText = (TextView) view.findViewById(R.id.concern);
        // Only 0 counts as not concerned. Any other value shows cancel concern, and onClick(View)
        // applies the same test to choose follow() or unfollow().
        if (concernState == 0) {
            concernText.setText(R.string.concern);
        } else {
            concernText.setText(R.string.cancel_concern);
        }

        view.findViewById(R.id.cancel).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.concern).setOnClickListener(this);
        view.findViewById(R.id.showState).setOnClickListener(this);
    }

    /**
     * Sets the event name that follow() sends; it must be set before the concern button is clicked
     * to take effect.
     */
    public void setMessage(String eventMessage) {
        this.message = eventMessage;
    }

    /**
     * Called only after the server confirms a change. onStateChanged receives 1 after a delete and
     * 2 after a show-state change, and onConcernChanged receives the new concern value.
     */
    public static interface OperationListener {
        public void onStateChanged(int state);

        public void onConcernChanged(boolean isConcerned);
    }

    /**
     * Reached only from the confirm alert's ok button in confirmDelete(), and both arguments are
     * ignored. It deletes the information or casual talk, reports onStateChanged(1) on success and
     * shows the usual toasts on failure.
     */
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        if (information != null) {
            ClueApi.deleteInformation(activity, information.information.id, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onStateChanged(1);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
        } else {
            ClueApi.deleteCasualTalk(activity, topic.casualTalk.id, new GatewayCallback<BooleanResponse>() {
                @Override
                public void handleResponse(BooleanResponse result) {
                    if (result.isSuccess() && result.response.getModule()) {
                        if (null != ClueOperationDialog.this.listener) {
                            ClueOperationDialog.this.listener.onStateChanged(1);
                        }
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, result.getErrorMessage());
                    }
                }

                @Override
                public void onError(ApiException e) {
                    if (!NetworkUtil.isNetworkAvailable(ClueOperationDialog.this.activity)) {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, R.string.errcode_network_unavailable);
                    } else {
                        ToastUtil.showToast(ClueOperationDialog.this.activity, e.getDescription());
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if ((this.dialog != null) && (this.dialog.isShowing())) {
            this.dialog.dismiss();
        }
        if(user.checkLogin(activity)) {
            if (v.getId() == R.id.delete) {
                confirmDelete();
            } else if (v.getId() == R.id.share) {
                share();
            } else if (v.getId() == R.id.concern) {
                if (concernState == 0) {
                    follow();
                } else {
                    unfollow();
                }
            } else if (v.getId() == R.id.report) {
                // Report type is 0 for information and 5 for topics, the same numbers InviteShare
                // puts into clue and topic share URLs.
                if (information != null)
                    ReportActivity.launch(activity, 0, information, null);
                else
                    ReportActivity.launch(activity, 5, null, topic);
            } else if (v.getId() == R.id.showState) {
                changeShowState();
            }
        }
    }
}
