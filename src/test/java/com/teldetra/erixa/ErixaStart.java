/*
 * Runs the app end to end under Robolectric and prints, for each launch, every visible text,
 * button and picture of each shown window, then the toasts and the device's referral code. Each
 * launch first waits until the main looper and the AsyncTask pool are quiet. It then tears the
 * activity down together with its popup windows, so the next launch starts from an empty screen.
 */
package com.teldetra.erixa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ImageView;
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

import java.util.concurrent.ThreadPoolExecutor;

import referralserver.ReferralServer;

/**
 * The start, the host's part and not a test: Robolectric runs Android only inside JUnit. It starts the referral
 * server stand-in, points the app at it and starts ImportPic as Android's launcher does, twice (the first start
 * registers the device, the second reads it back), printing what the screen shows once its work is done.
 * -Derixa.extras="notAction=4;mainHeadToNotify=Hello" makes the first start a notification's, with those extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ErixaStart {

    @Test
    public void start() throws Exception {
        ReferralServer referralServer = new ReferralServer();
        // The server is created first so its URL is set before any activity reads
        // referralServerUrl.
        ReferralHandler.referralServerUrl = referralServer.url();
        try {
            launch("First start", System.getProperty("erixa.extras", ""));
            // Clearing the static ids leaves the second start only what the first one stored, as a
            // new process would have.
            ReferralHandler.deviceId = "";
            ReferralHandler.referralCode = "";
            launch("Second start", "");
        } finally {
            // Stopped in finally, so the server stops even when a launch throws.
            referralServer.stop();
        }
    }

    private static void launch(String title, String extras) throws InterruptedException {
        Intent launchIntent = ErixaTestBase.launcherIntent();
        // Entries without an equals sign are skipped, including the empty string that empty extras
        // split into. The limit of 2 keeps any further equals sign inside the value, so a=b=c
        // gives extra a with value b=c.
        for (String extra : extras.split(";")) {
            String[] pair = extra.split("=", 2);
            if (pair.length == 2) {
                launchIntent.putExtra(pair[0], pair[1]);
            }
        }
        ActivityController<ImportPic> controller = Robolectric.buildActivity(ImportPic.class, launchIntent).setup();
        // The cast relies on THREAD_POOL_EXECUTOR being a ThreadPoolExecutor, which exposes its
        // active and queued counts.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The first idle lets posted main-thread work start its background tasks. The loop then
        // polls every 20 ms until none are running or queued, and the second idle delivers their
        // results, such as pictures set in onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
        while (background.getActiveCount() + background.getQueue().size() > 0) {
            Thread.sleep(20);
        }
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
        // As Android does when an activity goes, its windows (the popups) go with it.
        IBinder windowToken = controller.get().getWindow().getDecorView().getWindowToken();
        controller.pause().stop().destroy();
        // closeAll removes every root still registered under the destroyed activity's token, so
        // the next launch lists only its own windows.
        WindowManagerGlobal.getInstance().closeAll(windowToken, ImportPic.class.getName(), "Activity");
        // Cleared so the next launch prints only its own toasts.
        shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().clear();
    }

    private static void print(View view) {
        // A view that is not visible hides its whole subtree, so the walk stops there.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews, so they take this branch with a label. Views with empty text
        // print nothing, and ImageViews print only once a drawable is set.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "[button] " : "") + ((TextView) view).getText());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            System.out.println("[picture]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
