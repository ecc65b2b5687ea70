package com.teldetra.erixa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import referralserver.ReferralServer;

/**
 * The start, the host's part and not a test: Robolectric runs Android only inside JUnit. It starts the referral
 * server stand-in, points the app at it and starts ImportPic as Android's launcher does, twice (the first start
 * registers the device, the second reads it back), printing what the screen shows after each.
 * -Derixa.extras="notAction=4;mainHeadToNotify=Hello" starts it as a notification would, with those extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ErixaStart {

    @Test
    public void start() throws Exception {
        ReferralServer referralServer = new ReferralServer();
        ReferralHandler.referralServerUrl = referralServer.url();
        try {
            launch("First start");
            ReferralHandler.deviceId = "";
            ReferralHandler.referralCode = "";
            launch("Second start");
        } finally {
            referralServer.stop();
        }
    }

    private static void launch(String title) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String extras = System.getProperty("erixa.extras", "");
        for (String extra : extras.split(";")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                launchIntent.putExtra(pair[0], pair[1]);
            }
        }
        ActivityController<ImportPic> controller = Robolectric.buildActivity(ImportPic.class, launchIntent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + title + " of " + launchIntent.getComponent().getClassName());
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            System.out.println("-- window " + window);
            print(WindowManagerGlobal.getInstance().getRootView(window));
        }
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("-- toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        System.out.println("-- referral code of this device: " + ReferralHandler.referralCode);
        controller.pause().stop().destroy();
        shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
