/*
 * Checks under Robolectric that the callback activity is declared and exported for the app's
 * package, and that it closes itself when launched with a command-type extra.
 */
package com.sellevex.feature.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Test
    public void weChatStartsTheCallbackWhichTakesTheIntentAndCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The ComponentName below is built from this context, so the lookup depends on this
        // package name.
        assertEquals("com.sellevex.feature", context.getPackageName());
        ComponentName component = new ComponentName(context, "com.sellevex.feature.wxapi.WXEntryActivity");
        // getActivityInfo throws NameNotFoundException when the manifest lacks the activity.
        ActivityInfo info = context.getPackageManager().getActivityInfo(component, 0);
        assertTrue(info.exported);

        Intent intent = new Intent().setComponent(component).putExtra("_wxapi_command_type", 1);
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
        // setup() drives create, start and resume, so isFinishing means finish() ran during them.
        assertTrue(activity.isFinishing());
    }
}
