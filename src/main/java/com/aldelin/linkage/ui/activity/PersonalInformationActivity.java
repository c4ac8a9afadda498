/*
 * Shows the signed-in user's profile and lets each field be edited. Tapping a row opens an editing
 * screen, a gender or nation picker, or, for the avatar, a permission request followed by a photo
 * picker. onResume redraws every field from the shared user object, so values saved on the other
 * screens appear when the user returns. A picked photo comes back through onActivityResult and is
 * turned into an upload attachment on a worker thread. It is then sent with update, which also
 * serves the selection callback and, on a successful reply, writes the new value into the user
 * object and the matching view. mRequestTime stamps each upload so that an upload whose stamp has
 * since been replaced is dropped.
 */
package com.aldelin.linkage.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tbruyelle.rxpermissions.RxPermissions;
import com.aldelin.linkage.App;
import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.entity.UploadAttach;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.AttachUtil;
import com.aldelin.linkage.widget.GenderPickerDialog;
import com.aldelin.linkage.widget.NationPickerDialog;
import com.aldelin.linkage.widget.RemoteImageView;
import com.aldelin.mobilelibrary.b.ApiException;
import com.aldelin.mobilelibrary.util.NetworkUtil;
import com.aldelin.mobilelibrary.widget.LoadingDialog;
import com.aldelin.photopicker.PhotoGridActivity;

import rx.functions.Action1;

/**
 * 个人信息页面
 */
public class PersonalInformationActivity extends ActionBarActivity
        implements View.OnClickListener, GenderPickerDialog.GenderSelectListener, NationPickerDialog.NationSelectListener {

    private RemoteImageView mHeaderView;
    private TextView mNickView;
    private TextView mMobileView;
    private TextView mGenderView;
    private TextView mAddressView;
    private TextView mDepartmentView;
    private TextView mIdcardView;
    /**
     * Created on the first gender tap in showChooseGenderDialog and reused for later taps.
     */
    private GenderPickerDialog mChooseGenderDialog;
    private TextView mBirthView;
    private TextView mNationView;
    /**
     * Created on the first nation tap and reused afterwards, like the gender picker.
     */
    private NationPickerDialog mChooseNationDialog;
    /**
     * Built lazily by showDialog; its cancel listener resets mRequestTime so a pending upload
     * result is ignored.
     */
    private LoadingDialog mLoadingDialog;
    //最后请求的时间
    private long mRequestTime;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches the one passed to PhotoGridActivity.launchForCut in onClick, and
        // the chosen path arrives in the "photo" extra; cancelled picks and other requests are
        // ignored here.
        if (resultCode == Activity.RESULT_OK && requestCode == 0) {
            String file = data.getStringExtra("photo");
            uploadHead(file);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_information);
        needSession();
        setTitle(R.string.user_personal_information);
        mHeaderView = (RemoteImageView) findViewById(R.id.user_head);
        mNickView = (TextView) findViewById(R.id.user_nick);
        mMobileView = (TextView) findViewById(R.id.user_mobile);
        mGenderView = (TextView) findViewById(R.id.user_gener);
        mAddressView = (TextView) findViewById(R.id.user_address);
        mDepartmentView = (TextView) findViewById(R.id.user_department);
        mIdcardView = (TextView) findViewById(R.id.user_idCard);
        mBirthView = (TextView) findViewById(R.id.user_birth);
        mNationView = (TextView) findViewById(R.id.user_nation);

        // Only these rows react to taps; the mobile and birth rows are display-only, and birth is
        // derived from the ID card in updateView.
        findViewById(R.id.user_head_layout).setOnClickListener(this);
        findViewById(R.id.user_nick_layout).setOnClickListener(this);
        findViewById(R.id.user_gender_layout).setOnClickListener(this);
        findViewById(R.id.user_address_layout).setOnClickListener(this);
        findViewById(R.id.user_department_layout).setOnClickListener(this);
        findViewById(R.id.user_idCard_layout).setOnClickListener(this);
        findViewById(R.id.user_nation_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_head_layout://点击头像
                // The photo picker opens only when the request reports all three permissions
                // granted, since RxPermissions emits one combined Boolean; any refusal just shows
                // a toast.
                RxPermissions.getInstance(PersonalInformationActivity.this)
                        .request(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean granted) {
                                if (granted) {
                                    // Request code 0 is the value onActivityResult checks before
                                    // uploading.
                                    PhotoGridActivity.launchForCut(PersonalInformationActivity.this, 0);
                                } else {
                                    toastIfResumed("请授予相关权限");
                                }
                            }
                        });
                break;
            case R.id.user_nick_layout://点击昵称
                // Nick, address, department and ID card are edited on their own screens; the new
                // values show up when onResume calls updateView on return.
                startActivity(new Intent(this, UpdateNickActivity.class));
                break;
            case R.id.user_gender_layout://点击性别
                showChooseGenderDialog();
                break;
            case R.id.user_address_layout://点击地址
                startActivity(new Intent(this, UpdateAddressActivity.class));
                break;
            case R.id.user_department_layout://点击部门
                startActivity(new Intent(this, UpdateOrganizationActivity.class));
                break;
            case R.id.user_idCard_layout://点击身份证号
                startActivity(new Intent(this, InputIdNumActivity.class));
                break;
            case R.id.user_nation_layout://点击民族
                showChooseNationDialog();
                break;
        }
    }

    private void showChooseGenderDialog() {
        if (mChooseGenderDialog == null) {
            mChooseGenderDialog = new GenderPickerDialog(this, this);
        }
        // The user's current gender is handed to the picker each time it is shown.
        mChooseGenderDialog.show(user.getGender());
    }

    private void showChooseNationDialog() {
        if (mChooseNationDialog == null) {
            mChooseNationDialog = new NationPickerDialog(this, this);
        }
        mChooseNationDialog.show();
    }

    @Override
    public void onOrganizationSelect(String selectedOrganization) {
        // The value is sent only when a network is available; otherwise a toast appears and
        // neither the server nor the view changes. It goes to update as the second argument, with
        // no attachment.
        if (NetworkUtil.isNetworkAvailable(this)) {
            update(null, selectedOrganization);
        } else {
            toastIfResumed(R.string.errcode_network_unavailable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing here rather than in onCreate picks up changes saved by the screens started
        // from onClick.
        updateView();
    }

    /**
     * 展示数据
     */
    private void updateView() {
        // A null or empty header URL falls back to the default head drawable.
        if (TextUtils.isEmpty(user.getHeaderUrl())) {
            mHeaderView.setImageResource(R.drawable.icon_default_user_head);
        } else {
            mHeaderView.setImageUri(user.getHeaderUrl());
        }
        mNickView.setText(user.getNickName());
        mMobileView.setText(user.getMobile());
        mGenderView.setText(user.getGender());
        mAddressView.setText(user.getAddress());
        mDepartmentView.setText(user.getStreetOrgName());
        mIdcardView.setText(user.getIdentityCard());
        // Birth is only filled when an ID number exists, computed from it by
        // InputIdNumActivity.getBirth; with no ID the birth view keeps its previous text.
        if (user.getIdentityCard() != null) {
            mBirthView.setText(InputIdNumActivity.getBirth(user.getIdentityCard()));
        }
        mNationView.setText(user.getNation());
    }

    /**
     * 上传头像
     *
     * @param imagePath
     */
    private void uploadHead(final String imagePath) {
        // Each call stamps mRequestTime, and the worker compares its captured copy with the field
        // after reading the file. Example: upload A starts at 1000, upload B at 1500 before A's
        // file is read; A's thread sees 1000 != 1500 and returns without posting.
        mRequestTime = System.currentTimeMillis();
        final long requestTime = mRequestTime;
        if (!NetworkUtil.isNetworkAvailable(this)) {
            toastIfResumed(R.string.errcode_network_unavailable);
        } else {
            // Building the attachment reads the image file off the main thread; the result is
            // handed back with App.post so the dialog and the API call run on the UI thread.
            new Thread() {
                @Override
                public void run() {
                    final UploadAttach attach = AttachUtil.createImageAttach(imagePath);
                    // Checked after the slow file read, so a screen that is finishing or a request
                    // that has been superseded or cancelled posts nothing.
                    if (isFinishing() || requestTime != mRequestTime) {
                        return;
                    }
                    App.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            // Any loading dialog is closed before the API call begins.
                            dismissDialog();
                            // Only the attachment is passed, so handleResponse takes the avatar
                            // branch.
                            update(attach, null);
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * 显示加载框
     */
    private void showDialog() {
        // Built once; later calls only show it again. The back key cancels it, while touches
        // outside do not.
        if (mLoadingDialog == null) {
            mLoadingDialog = new LoadingDialog(this);
            mLoadingDialog.setCanceledOnTouchOutside(false);
            mLoadingDialog.setCancelable(true);
            mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                    //取消后忽略正在进行的上传结果
                    mRequestTime = 0L;
                }
            });
        }
        mLoadingDialog.show();
    }

    /**
     * 销毁 Dialog
     */
    private void dismissDialog() {
        // Does nothing when no dialog was ever created or it is already hidden.
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }

    /**
     * 更新
     *
     * @param attach         图片的UploadAttach 对象
     * @param selectedGender 性别
     */
    private void update(final UploadAttach attach, final String selectedGender) {
        // Both stay null unless an attachment is given.
        String data = null, fileName = null;
        if (attach != null) {
            data = attach.data;
            fileName = attach.fileName;
        }
        // Only the image data, file name and gender slot can carry values; every other updateUser
        // argument is passed as null.
        ClueApi.updateUser(this, user.getId(), data, fileName, null, null,
                selectedGender, null, null, null, null, null, null,
                new GatewayCallback<BooleanResponse>() {
                    @Override
                    public void onError(ApiException error) {
                        super.onError(error);
                        toastIfResumed(error.getDescription());
                    }

                    @Override
                    public void handleResponse(BooleanResponse response) {
                        // A reply counts as success only when the gateway call succeeded and the
                        // module flag is true; otherwise the server's message is shown and the
                        // user object is left as is.
                        if (!response.isSuccess() || !response.response.getModule()) {
                            toastIfResumed(response.getErrorMessage());
                            return;
                        }
                        // An attachment takes priority: when one is present, only the avatar is
                        // stored locally, using attach.filePath as both the saved header URL and
                        // the displayed image.
                        if (attach != null) {
                            user.updateHeaderUrl(attach.filePath);
                            mHeaderView.setImageUri(attach.filePath);
                        } else if (!TextUtils.isEmpty(selectedGender)) {
                            user.updateGender(selectedGender);
                            mGenderView.setText(selectedGender);
                        }
                        // The success toast shows for both branches, and also when neither an
                        // attachment nor a non-empty gender was given.
                        toastIfResumed(R.string.update_data_success);
                    }
                });
    }

    @Override
    public void onNationSelect(String selectedNation) {
        // A null selection is ignored; a chosen nation only changes the view text here, with no
        // server call and no change to the user object.
        if (selectedNation != null) {
            mNationView.setText(selectedNation);
        }
    }
}
