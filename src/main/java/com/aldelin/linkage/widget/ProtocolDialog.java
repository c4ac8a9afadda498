/*
 * Shows a dialog that cannot be cancelled, asking the user to agree or disagree with a protocol.
 * It reports the choice, and taps on the protocol text, to a registered listener. Views are looked
 * up and wired in onCreate, after the layout is set.
 */
package com.aldelin.linkage.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.aldelin.linkage.R;

public class ProtocolDialog extends Dialog implements View.OnClickListener {

    public interface ProtocolListener {
        void onAgree();

        void onDisagree();

        void onProtocolClick();
    }

    private TextView protocolText;
    private TextView disagreeText;
    private TextView agreeText;
    private ProtocolListener listener;

    public ProtocolDialog(Context context) {
        super(context, R.style.MyDialog);
    }

    private void bindViews() {
        protocolText = (TextView) findViewById(R.id.tv_protocol);
        disagreeText = (TextView) findViewById(R.id.tv_no_agree);
        agreeText = (TextView) findViewById(R.id.tv_agree);
        disagreeText.setOnClickListener(this);
        agreeText.setOnClickListener(this);
        protocolText.setOnClickListener(this);
    }

    public void setListener(ProtocolListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Without a listener every click is ignored, and because back presses and outside touches
        // are disabled, the dialog then stays open until dismissed in code.
        if (listener != null) {
            switch (view.getId()) {
                case R.id.tv_agree: //同意
                    listener.onAgree();
                    dismiss();
                    break;
                case R.id.tv_no_agree: //不同意
                    listener.onDisagree();
                    dismiss();
                    break;
                // Unlike agree and disagree, a protocol tap keeps the dialog open.
                case R.id.tv_protocol: //点击协议
                    listener.onProtocolClick();
                    break;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_protocol);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Must follow setContentView, since the lookups search the inflated layout.
        bindViews();
    }
}
