/*
 * Tests the popups ImportPic opens for notification extras keyed by notAction, both in the launch
 * intent and from an ACTION_SEND broadcast. A loopback HttpServer serves the asset picture for
 * every path, so downloads succeed without outside network. Overriding the AsyncTask executor with
 * Runnable::run makes the picture tasks run inline, which the tests rely on to find a drawable
 * already set when startImportPic returns. Popups are reached through the static fields that hold
 * them.
 */
package com.teldetra.erixa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NotificationTest extends ErixaTestBase {

    HttpServer imageServer;
    String imageUrl;

    @Before
    public void startImageServer() throws Exception {
        final byte[] image = picture();
        // Port 0 lets the system pick a free port, read back below for imageUrl; a backlog of 0
        // takes the default.
        imageServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same 200 reply with the picture, so the file name in imageUrl is not
        // checked.
        imageServer.createContext("/", exchange -> {
            // Sending the exact length first makes a fixed-length reply, and closing the body ends
            // the exchange.
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(image);
            }
        });
        imageServer.start();
        imageUrl = "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/img.jpg";
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopImageServer() {
        imageServer.stop(0);
    }

    /**
     * Extras come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException when the
     * last key has no value.
     */
    static Intent notification(String... extras) {
        Intent intent = launcherIntent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @Test
    public void stylePackPopupsFromLaunchAndFromTheBroadcast() {
        // notAction 1 opens the new-style layout, whose root is notification_wrapper, with the
        // name and the downloaded icon.
        startImportPic(notification("notAction", "1", "newCatNameToNotify", "Retro", "newCatIconToNotify", imageUrl));
        View popup = NotificationPopupHandler.stylePackPopup.getContentView();
        assertEquals(R.id.notification_wrapper, popup.getId());
        assertEquals("Retro", text(popup, R.id.notification_catname));
        assertNotNull(((ImageView) popup.findViewById(R.id.notification_caticon)).getDrawable());
        // The clicked notification code is also logged as analytics with item id
        // id_notcodeclicked_1.
        assertTrue(StartTest.analyticsLogged("item_id=id_notcodeclicked_1"));
        popup.findViewById(R.id.notification_disposebutton).performClick();
        // Disposing must clear the static, or the popup for the broadcast below would never be
        // built.
        assertNull(NotificationPopupHandler.stylePackPopup);

        // The same kind of extras arrives as a broadcast while the screen runs. Code 2 picks the
        // cool-pack layout, rooted at notification_ex_wrapper.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SEND)
                .putExtra("notAction", "2").putExtra("newCatNameToNotify", "Neon"));
        idle();
        popup = NotificationPopupHandler.stylePackPopup.getContentView();
        assertEquals(R.id.notification_ex_wrapper, popup.getId());
        assertEquals("Neon", text(popup, R.id.notification_catname));
    }

    @Test
    public void genericPopupShowsWhatIsGivenAndOpensItsLink() {
        ImportPic activity = startImportPic(notification("notAction", "4", "mainHeadToNotify", "Hello",
                "subHeadToNotify", "New filters", "imgToNotify", imageUrl, "mainMsgToNotify", "Try them",
                "linkToNotify", "https://example.com/news")).get();
        View popup = NotificationPopupHandler.genericPopup.getContentView();
        assertEquals("Hello", text(popup, R.id.notification_genmsg_mainhead));
        assertEquals("New filters", text(popup, R.id.notification_genmsg_subhead));
        assertEquals("Try them", text(popup, R.id.notification_genmsg_mainmsg));
        // No tips extra was sent, so showText leaves that view GONE as the layout has it.
        assertEquals(View.GONE, popup.findViewById(R.id.notification_genmsg_tips).getVisibility());
        assertNotNull(((ImageView) popup.findViewById(R.id.notification_genmsg_img)).getDrawable());

        // The link view is clickable only because a link was given, and its click starts
        // ACTION_VIEW on that address.
        popup.findViewById(R.id.notification_genmsg_link).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/news", link.getDataString());
    }

    @Test
    public void contestPopupShowsItsImageAndJoinOpensTheEditor() {
        // Only write-storage is granted, which is all the join path needs to save the contest
        // picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImportPic activity = startImportPic(notification("notAction", "5", "contestMainHeadToNotify", "Selfie Contest",
                "contestImgToNotify", imageUrl, "contestLinkToNotify", "https://example.com/rules")).get();
        View popup = ImportPic.contestPopup.getContentView();
        assertEquals("Selfie Contest", text(popup, R.id.notification_contest_mainhead));
        assertNotNull(((ImageView) popup.findViewById(R.id.notification_contest_img)).getDrawable());
        // With the download done inline, the loader view must already be hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.notification_contest_img_loader).getVisibility());
        popup.findViewById(R.id.notification_contest_link).performClick();
        assertEquals("https://example.com/rules", shadowOf(activity).getNextStartedActivity().getDataString());

        // Joining saves the downloaded picture under contestFolderPath and opens the editor on its
        // file Uri with source 555.
        popup.findViewById(R.id.notification_contest_joinbutton).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportedImageEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(555, editor.getIntExtra("importedImgSource", 0));
        File saved = new File(((Uri) editor.getParcelableExtra("importedImgUri")).getPath());
        assertTrue(saved.exists());
        assertEquals(activity.contestFolderPath, saved.getParent());
    }

    @Test
    public void contestJoinWithoutPermissionAsksForIt() {
        ImportPic activity = startImportPic(notification("notAction", "5", "contestImgToNotify", imageUrl)).get();
        ImportPic.contestPopup.getContentView().findViewById(R.id.notification_contest_joinbutton).performClick();
        // Without the grant, join requests permissions, and write-storage must be the second one
        // requested.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertTrue(ShadowToast.showedToast("kindly Allow the Permission in order to load Contest image"));
        shadowOf(activity).getNextStartedActivity(); // the permission request, and no editor after it
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRecreatedScreenShowsTheNextContestPopup() {
        ActivityController<ImportPic> controller = startImportPic(launcherIntent());
        sendContestBroadcast("First");
        // The popup text must come from the broadcast sent after recreation, which shows that the
        // new instance still receives broadcasts.
        controller.recreate();
        idle();
        sendContestBroadcast("Second");
        assertEquals("Second", text(ImportPic.contestPopup.getContentView(), R.id.notification_contest_mainhead));
    }

    /**
     * The broadcast goes to the application; the idle delivers it to the registered receiver on
     * the main looper.
     */
    static void sendContestBroadcast(String mainHead) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SEND)
                .putExtra("notAction", "5").putExtra("contestMainHeadToNotify", mainHead));
        idle();
    }

    @Test
    public void anUnreachableContestImageSaysSo() {
        // Stopping the server first makes the inline download fail, which must end in a toast.
        imageServer.stop(0);
        startImportPic(notification("notAction", "5", "contestImgToNotify", imageUrl));
        assertTrue(ShadowToast.showedToast("Error in fetching Contest Photo.."));
    }

    @Test
    public void facebookPageOpensAndItsPopupShowsOnReturn() {
        // notAction 3 opens the page for a result with request code 148 right at start.
        ImportPic activity = startImportPic(notification("notAction", "3")).get();
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(148, page.requestCode);
        assertEquals("https://www.facebook.com/examplebrandpage", page.intent.getDataString());

        // Returning from the page, even with a cancelled result, shows fbPopup.
        shadowOf(activity).receiveResult(page.intent, ImportPic.RESULT_CANCELED, null);
        shadowOf(activity).clearNextStartedActivities();
        assertTrue(activity.fbPopup.isShowing());
        View popup = activity.fbPopup.getContentView();
        popup.findViewById(R.id.erixafbpagelaunchbutton).performClick();
        // The launch button opens the same page again and clears fbPopup. The dispose button below
        // clears it too, but starts nothing.
        assertEquals(page.intent.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(activity.fbPopup);

        activity.showErixaFbPopup();
        activity.fbPopup.getContentView().findViewById(R.id.erixafbpagedisposebutton).performClick();
        assertNull(activity.fbPopup);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void facebookPageUrlFollowsTheInstalledFacebookApp() {
        ImportPic activity = startImportPic(launcherIntent()).get();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        // At version code 3002850 the page address is wrapped in a facewebmodal link.
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/examplebrandpage", activity.getFbPageUrl(activity));

        facebook.versionCode = 3002849;
        // installPackage with the same package name replaces the earlier entry, so one version
        // below gives the page-id form.
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://page/examplebrandpage", activity.getFbPageUrl(activity));
    }
}
