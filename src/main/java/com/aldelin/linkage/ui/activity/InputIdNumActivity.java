/*
 * Lets the user enter an ID card number on an in-app keyboard, prefilled from the `TAG_ID_NUM`
 * extra. On submit the number is checked by `IdCardParser.check`, and any messages are shown.
 * Otherwise only the ID field is sent through `ClueApi.updateUser`. A confirmed success updates
 * the user's ID card and derived birth date, then finishes.
 */
package com.aldelin.linkage.ui.activity;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.aldelin.linkage.R;
import com.aldelin.linkage.api.ClueApi;
import com.aldelin.linkage.api.response.BooleanResponse;
import com.aldelin.linkage.api.response.GatewayCallback;
import com.aldelin.linkage.util.CustomKeyboard;
import com.aldelin.linkage.util.IdCardParser;
import com.aldelin.linkage.util.PendingMessage;
import com.aldelin.mobilelibrary.b.ApiException;

public class InputIdNumActivity extends ActionBarActivity {

    public static final String TAG_ID_NUM = "tag_id_num";
    public static final int REQUEST_CODE_ID_NUM = 0x111;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.input_id_activity);
        setTitle("身份证输入");
        final EditText editText = (EditText) findViewById(R.id.idNum);
        // If the layout lacks the field, no keyboard is set up at all.
        if (editText != null) {
            final String idNum = getIntent().getStringExtra(TAG_ID_NUM);
            if (!TextUtils.isEmpty(idNum)) {
                editText.setText(idNum);
            }
            CustomKeyboard customKeyboard = new CustomKeyboard(this, editText) {
                @Override
                public void onSubmit(final String idNum) {
                    PendingMessage pendingMessage = IdCardParser.check(idNum);
                    if (pendingMessage.isEmpty()) {
                        ClueApi.updateUser(InputIdNumActivity.this, user.getId(),
                                null, null, null, null,
                                null, null, null, null,
                                null, idNum, null,
                                new GatewayCallback<BooleanResponse>() {
                            @Override
                            public void handleResponse(BooleanResponse response) {
                                // Success needs both a successful call and a true module value; a
                                // false module shows the reply's error message.
                                if (response.isSuccess() && response.response.getModule()) {
                                    user.updateIdentityCard(idNum);
                                    user.updateBirth(getBirth(idNum));
                                    toastIfResumed(R.string.update_data_success);
                                    finish();
                                } else {
                                    toastIfResumed(response.getErrorMessage());
                                }
                            }

                            @Override
                            public void onError(ApiException exception) {
                                super.onError(exception);
                                toastIfResumed(exception.getDescription());
                            }
                        });
                    } else {
                        pendingMessage.showMessage();
                    }
                }
            };
            // `TYPE_NULL` keeps the system keyboard from opening, so input comes only through
            // `CustomKeyboard`.
            editText.setInputType(InputType.TYPE_NULL);
            customKeyboard.show();
        }
    }

    /**
     * Derives an ISO-style date from the number. With 18 characters it takes characters 6–13, so
     * "19900102" gives "1990-01-02". With 15 characters it takes 6–11 and prefixes "19", so
     * "900102" gives "1990-01-02". Any other trimmed length returns null, and a null argument
     * throws.
     */
    public static String getBirth(String idCard) {
        String result = null;
        if (idCard.trim().length() == 18 || idCard.trim().length() == 15) {

            String birth;
            if (idCard.trim().length() == 18) {
                birth = idCard.trim().substring(6, 14);
            } else {
                birth = "19" + idCard.trim().substring(6, 12);
            }
            result = birth.substring(0, 4) + "-"
                    + birth.substring(4, 6) + "-" + birth.substring(6, 8);
        }
        return result;
    }

}
