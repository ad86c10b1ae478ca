/*
 * Screen that shows the privacy_policy_text string in the TextView of the shared activity_text
 * layout.
 */
package com.cylelor.hao.ysl;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * 隐私政策。
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.tv_text)).setText(R.string.privacy_policy_text);
    }
}
