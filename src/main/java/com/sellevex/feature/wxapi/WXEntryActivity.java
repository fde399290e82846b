/*
 * Empty subclass that takes all of its behaviour from AbsWXCallbackActivity.
 */
package com.sellevex.feature.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
