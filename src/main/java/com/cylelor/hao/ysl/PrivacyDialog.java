/*
 * Builds a title-less dialog from the dialog_privacy layout that neither the back key nor an
 * outside tap can dismiss.
 */
package com.cylelor.hao.ysl;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * 隐私协议对话框：提示文字、"不同意"和"同意"按钮。
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy);
        setCancelable(false);
    }
}
