/*
 * Tests the referral flow that ImportPic drives through ReferralHandler against the server from
 * ErixaTestBase: the menu, sharing one's code, entering another device's code, and awarding points
 * for new referrals at the next start. The server is seeded with plain GET requests, such as
 * method=create for another uuid. Results are read from the popups ReferralHandler keeps in
 * statics, from toasts and from StartTest.referralRow. enterCode and clickMenuItem drive the
 * popups and list menus as a user would.
 */
package com.teldetra.erixa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import referralserver.ReferralServer;

public class ReferralTest extends ErixaTestBase {

    @Test
    public void referralButtonShowsTheMenuUntilAReferralIsMade() {
        ImportPic activity = startImportPic(launcherIntent()).get();
        // Before any referral is made, the button opens a menu offering both entering a code and
        // referring others.
        activity.findViewById(R.id.referral_wrapper).performClick();
        idle();
        assertNotNull(shownViewWithText("Enter Referral Code"));
        clickMenuItem("Refer Others");
        assertTrue(ReferralHandler.referPopup.isShowing());

        ReferralHandler.referPopup.dismiss();
        ReferralHandler.referPopup = null;
        // Closing and clearing referPopup, then setting referenceMade by hand, makes the same
        // button open the refer popup directly with no menu.
        ReferralHandler.referenceMade = true;
        activity.findViewById(R.id.referral_wrapper).performClick();
        idle();
        assertTrue(ReferralHandler.referPopup.isShowing());
        assertNull(shownViewWithText("Enter Referral Code"));
    }

    @Test
    public void referPopupSharesTheCodeThroughTheChosenApp() throws Exception {
        // Five share targets are registered for image sends, and the chooser lists them in its own
        // order, not in registration order.
        for (String app : new String[] {"com.example.notes", "com.whatsapp", "com.facebook.katana",
                "com.google.android.gm", "com.android.mms"}) {
            addShareApp(app);
        }
        ImportPic activity = startImportPic(launcherIntent()).get();
        activity.showReferralReferPopup();
        View popup = ReferralHandler.referPopup.getContentView();
        assertEquals(ReferralHandler.referralCode, text(popup, R.id.referral_refer_refcode));

        popup.findViewById(R.id.referral_refer_referbutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // com.android.mms moves to second place, and one package is listed under a product label,
        // not its package name.
        assertArrayEquals(new String[] {"com.example.notes", "com.android.mms", "com.whatsapp", "Facebook", "com.google.android.gm"},
                labels(dialog.getListView()));
        // Position 2 picks the third entry of that order, which must receive the code in its text
        // and the promo picture as a stream.
        chooseShareApp(dialog.getListView(), 2);
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT).contains("Referral Code : " + ReferralHandler.referralCode));
        Uri promo = whatsApp.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.teldetra.erixa/erixareferralpromoimg.jpg", promo.toString());
        // The shared picture is served by the app's own content provider; reading two bytes shows
        // the stream opens and has data.
        try (InputStream image = activity.getContentResolver().openInputStream(promo)) {
            assertEquals(0xFF, image.read());
            assertEquals(0xD8, image.read());
        }

        activity.showReferralReferPopup();
        ReferralHandler.referPopup.getContentView().findViewById(R.id.referral_refer_referbutton).performClick();
        // Position 3 receives plain text with the store link only, so the code goes to the
        // clipboard.
        chooseShareApp(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), 3);
        Intent facebook = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/plain", facebook.getType());
        assertEquals(activity.getString(R.string.erixaplaystorelinkplain), facebook.getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(ReferralHandler.referralCode));
    }

    @Test
    public void aValidCodeThatTheServerAcceptsAwardsThePoints() throws Exception {
        // Another uuid is created with code 123456 so that the code exists on the server.
        httpGet(referralServer.url() + "?uuid=friend&refercode=123456&method=create");
        ImportPic activity = startImportPic(launcherIntent()).get();

        // Five digits gives the incomplete-code toast.
        enterCode(activity, "12345");
        assertTrue(ShadowToast.showedToast("Enter full Valid Referral Code"));

        // An accepted code shows 100 points earned and a total of 200, marks the reference made
        // and sets the fourth column of the local row to 1. The server then counts one referral
        // for the other uuid.
        enterCode(activity, "123456");
        View popup = ReferralHandler.referredPopup.getContentView();
        assertTrue(ReferralHandler.referredPopup.isShowing());
        assertEquals("You have Earned 100 Points :)", text(popup, R.id.refered_pts_ptsearned_text));
        assertEquals("Total Points : 200", text(popup, R.id.refered_pts_totalpts_text));
        assertTrue(ReferralHandler.isReferenceMade());
        assertEquals(1, StartTest.referralRow().getInt(3));
        assertEquals("1", httpGet(referralServer.url() + "?uuid=friend"));
    }

    @Test
    public void eachRefusalOfTheServerGivesItsMessage() throws Exception {
        httpGet(referralServer.url() + "?uuid=friend&refercode=123456&method=create");
        ImportPic activity = startImportPic(launcherIntent()).get();

        // An unknown code, the device's own code and a code already referred (recorded on the
        // server here) each give their own toast.
        enterCode(activity, "999999");
        assertTrue(ShadowToast.showedToast("The Given Referral code does not exist"));
        enterCode(activity, ReferralHandler.referralCode);
        assertTrue(ShadowToast.showedToast("You cannot give Your own Referral Code.. You cannot Refer Yourself !!"));

        httpGet(referralServer.url() + "?uuid=" + ReferralHandler.deviceId + "&refercode=123456");
        enterCode(activity, "123456");
        assertTrue(ShadowToast.showedToast("You have Already Referred this before"));

        referralServer.stop();
        // A new server holds nothing from before, and the same code now ends in the general
        // failure toast with no reference made.
        referralServer = new ReferralServer();
        ReferralHandler.referralServerUrl = referralServer.url();
        enterCode(activity, "123456");
        assertTrue(ShadowToast.showedToast("Failed to Refer.. Please Try again later.."));
        assertFalse(ReferralHandler.isReferenceMade());
    }

    @Test
    public void newReferralsAtTheServerAwardTheirPointsOnTheNextStart() throws Exception {
        ImportPic activity = startImportPic(launcherIntent()).get();
        httpGet(referralServer.url() + "?uuid=friend&refercode=654321&method=create");
        // After the first start, the other uuid registers and then refers this device's code on
        // the server.
        httpGet(referralServer.url() + "?uuid=friend&refercode=" + ReferralHandler.referralCode);

        // The recreated activity picks up the one new referral: a total of 200, and the third
        // column of the local row at 1.
        activity.recreate();
        idle();
        View popup = ReferralHandler.pointsAwardedPopup.getContentView();
        assertTrue(ReferralHandler.pointsAwardedPopup.isShowing());
        assertEquals("You have 1 New Referral", text(popup, R.id.ref_points_numofrefs_text));
        assertEquals("Total Points : 200", text(popup, R.id.ref_points_totalpts_text));
        assertEquals(1, StartTest.referralRow().getInt(2));

        // Refer more opens the share chooser dialog with its own title.
        popup.findViewById(R.id.refpointsrefmorebutton).performClick();
        assertEquals("Refer Via...", ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        // After points are spent, a new referral is still counted once.
        ReferralHandler.pointsDb.execSQL("UPDATE pointsmanagement SET points='0'");
        httpGet(referralServer.url() + "?uuid=friend2&refercode=654322&method=create");
        httpGet(referralServer.url() + "?uuid=friend2&refercode=" + ReferralHandler.referralCode);
        activity.recreate();
        idle();
        // From 0 points, one more referral gives a total of 100 and a count of 2, so each referral
        // adds 100 to what is left.
        assertEquals("Total Points : 100", text(ReferralHandler.pointsAwardedPopup.getContentView(), R.id.ref_points_totalpts_text));
        assertEquals(2, StartTest.referralRow().getInt(2));
    }

    /**
     * Registers a resolvable activity, named after the package and labelled with it, for image
     * sends.
     */
    static void addShareApp(String packageName) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = packageName + ".Share";
        app.nonLocalizedLabel = packageName;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), app);
    }

    static String[] labels(ListView list) {
        String[] labels = new String[list.getAdapter().getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = list.getAdapter().getItem(i).toString();
        }
        return labels;
    }

    static void chooseShareApp(ListView list, int position) {
        // A null view, with the position also passed as the id, is enough for the chooser's item
        // listener.
        list.performItemClick(null, position, position);
        idle();
    }

    static void clickMenuItem(String title) {
        // Walks up from the view showing the title to its list row and clicks that row by
        // position. If no window shows the title, a NullPointerException follows.
        View item = shownViewWithText(title);
        ViewParent parent = item.getParent();
        while (!(parent instanceof ListView)) {
            item = (View) parent;
            parent = item.getParent();
        }
        ListView menu = (ListView) parent;
        menu.performItemClick(item, menu.getPositionForView(item), 0);
        idle();
    }

    static void enterCode(ImportPic activity, String code) {
        // Fills and submits the enter popup, idles to let the reply arrive, then dismisses any
        // enter popup that is still held.
        activity.showReferralEnterPopup();
        View popup = ReferralHandler.enterPopup.getContentView();
        ((EditText) popup.findViewById(R.id.referral_enter_edittext)).setText(code);
        popup.findViewById(R.id.referral_enter_submitbutton).performClick();
        idle();
        if (ReferralHandler.enterPopup != null) {
            ReferralHandler.enterPopup.dismiss();
        }
    }
}
