/*
 * Base for the Robolectric tests. Before each test it starts a referral server, points
 * ReferralHandler at it and resets every static popup and counter; after each test it stops the
 * server. Its static helpers start ImportPic as the launcher would, drain the main looper, fetch
 * URLs, load a sample picture from the assets and find views in the shown windows.
 */
package com.teldetra.erixa;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import referralserver.ReferralServer;

// Starts each test with the referral server stand-in and the app's static state of a fresh process.
@RunWith(RobolectricTestRunner.class)
public abstract class ErixaTestBase {

    ReferralServer referralServer;

    @Before
    public void startReferralServer() throws IOException {
        referralServer = new ReferralServer();
        ReferralHandler.referralServerUrl = referralServer.url();
        // Statics keep their values between tests, so each one is reset. A popup field left
        // non-null would make the next show call do nothing.
        ReferralHandler.deviceId = "";
        ReferralHandler.referralCode = "";
        ReferralHandler.referenceMade = false;
        ReferralHandler.referralCount = 0;
        ReferralHandler.referPopup = null;
        ReferralHandler.enterPopup = null;
        ReferralHandler.pointsAwardedPopup = null;
        ReferralHandler.referredPopup = null;
        ImportPic.contestPopup = null;
        ImportPic.contestBitmap = null;
        NotificationPopupHandler.stylePackPopup = null;
        NotificationPopupHandler.genericPopup = null;
        // Each test has its own external storage folder, which FileProvider would otherwise keep from the first one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void stopReferralServer() {
        referralServer.stop();
    }

    /**
     * setup drives the activity through create, start and resume. The idle then runs the work it
     * posted on the main looper before the test looks at the screen.
     */
    static ActivityController<ImportPic> startImportPic(Intent intent) {
        ActivityController<ImportPic> controller = Robolectric.buildActivity(ImportPic.class, intent).setup();
        idle();
        return controller;
    }

    static Intent launcherIntent() {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Uses the intent the package manager gives for the app's launcher entry, so tests start
        // the same component a real launch would.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the whole body as UTF-8. Tests use it both to seed the referral server and to read its
     * replies.
     */
    static String httpGet(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // A picture that the tests use: the placeholder promo JPEG of the app's assets.
    static byte[] picture() throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("erixareferralpromoimg.jpg")) {
            return in.readAllBytes();
        }
    }

    static String text(View root, int id) {
        // A missing id or a view that is not a TextView throws, which fails the calling test.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // The first view of a shown window whose text holds the given text.
    static View shownViewWithText(String text) {
        // Windows are searched in the order getViewRootNames lists them, and the first window with
        // any match wins. If two windows hold the text, the view from the earlier one is returned.
        for (String window : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(window);
            ArrayList<View> found = new ArrayList<>();
            root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        // Null when no window shows the text; the referral test relies on this to check that a
        // menu is absent.
        return null;
    }
}
