/*
 * Stand-in for DCloud's AbsWXCallbackActivity, part of its HTML5+ SDK (WeChat sign-in), which no
 * registry here serves. It handles nothing: it takes the intent that WeChat starts it with and
 * closes.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AbsWXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        finish();
    }
}
