/*
 * Tests the two import paths of ImportPic, camera and gallery, and its storage-permission
 * handling. Each path clicks its button, takes the intent ImportPic starts for a result and
 * supplies a picture. assertEditorShowsPicture then builds ImportedImageEditor from the forwarded
 * intent to check the Uri, the source extra and that a drawable was decoded. The permission test
 * runs without a grant, so each button first asks for both permissions.
 */
package com.teldetra.erixa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

public class ImportTest extends ErixaTestBase {

    /**
     * Order matters, because assertArrayEquals compares this array with the permissions ImportPic
     * requests.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    static void writePicture(OutputStream out) throws Exception {
        // The resource form closes the caller's stream even when the write fails. Closing also
        // ends the file before the editor reads it back.
        try (out) {
            out.write(picture());
        }
    }

    // Opens the editor that the activity started last, checks its source and that it shows a picture.
    static void assertEditorShowsPicture(ImportPic activity, Uri uri, int source) {
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImportedImageEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(uri, editor.getParcelableExtra("importedImgUri"));
        assertEquals(source, editor.getIntExtra("importedImgSource", -1));
        // Building the editor with the exact intent ImportPic sent runs its onCreate, so a null
        // drawable means the Uri could not be read or decoded.
        ImportedImageEditor editorActivity = Robolectric.buildActivity(ImportedImageEditor.class, editor).setup().get();
        assertNotNull(((ImageView) editorActivity.findViewById(R.id.imported_image)).getDrawable());
    }

    @Test
    public void cameraPictureOpensInTheEditorAndItsUriSurvivesRecreation() throws Exception {
        grantStorage();
        ActivityController<ImportPic> controller = startImportPic(launcherIntent());
        // Storage is granted, so the click goes straight to the camera intent with no permission
        // request first.
        controller.get().findViewById(R.id.import_fromcam_wrapper).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.erixa.provider", output.getAuthority());
        // The file name must be Erixa_ followed by groups of 8 and 6 digits, for example
        // Erixa_12345678_123456.jpg, inside Erixa_Images_Captured.
        assertTrue(output.getPath().matches(".*/Erixa_Images_Captured/Erixa_\\d{8}_\\d{6}\\.jpg"));
        // The picture is written through the content resolver before any result arrives, as the
        // camera app would do.
        writePicture(controller.get().getContentResolver().openOutputStream(output));

        // Recreation checks that imageUri, set before the camera started, is restored in the new
        // instance.
        controller.recreate();
        idle();
        ImportPic activity = controller.get();
        assertEquals(output, activity.imageUri);
        // Request code 0 with null data gives the result no Uri of its own, so the editor can only
        // receive the restored imageUri.
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertEditorShowsPicture(activity, output, 0);
    }

    @Test
    public void cameraWithoutItsFolderSaysSoAndOpensNothing() throws Exception {
        grantStorage();
        ImportPic activity = startImportPic(launcherIntent()).get();
        File erixaFolder = new File(Environment.getExternalStorageDirectory(), "DCIM/Erixa");
        erixaFolder.getParentFile().mkdirs();
        // A plain file at DCIM/Erixa makes creating folders under that path fail, which drives the
        // camera path into its failure toast.
        assertTrue(erixaFolder.createNewFile());
        activity.findViewById(R.id.import_fromcam_wrapper).performClick();
        assertTrue(ShadowToast.showedToast("Failed to create Erixa_Images_Captured directory"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void galleryPictureOpensInTheEditorAndACancelledPickOpensNothing() throws Exception {
        grantStorage();
        ImportPic activity = startImportPic(launcherIntent()).get();
        activity.findViewById(R.id.import_fromgallery_wrapper).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
        // The pick intent is cleared so the next assertions see only what the result starts.
        shadowOf(activity).clearNextStartedActivities();

        // A cancelled pick must start nothing.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        File picture = new File(activity.getCacheDir(), "picked.jpg");
        writePicture(Files.newOutputStream(picture.toPath()));
        Uri picked = Uri.fromFile(picture);
        // The file Uri of a cache file is returned as the pick, and the editor must get it
        // unchanged with source 1.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEditorShowsPicture(activity, picked, 1);
    }

    @Test
    public void withoutThePermissionEachButtonAsksAndTheAnswerDecides() {
        // Nothing is granted here, so each button requests both storage permissions and shows a
        // toast explaining why.
        ImportPic activity = startImportPic(launcherIntent()).get();
        activity.findViewById(R.id.import_fromcam_wrapper).performClick();
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(ShadowToast.showedToast("kindly Allow the Permission in order to Import Image from Camera"));
        shadowOf(activity).clearNextStartedActivities();
        grantStorage();
        // Request code 1 with both permissions granted resumes the camera action that asked, and
        // permissionDenied stays false.
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(ImportPic.permissionDenied);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        activity.findViewById(R.id.import_fromgallery_wrapper).performClick();
        assertTrue(ShadowToast.showedToast("kindly Allow the Permission in order to Import Image from Gallery"));
        shadowOf(activity).clearNextStartedActivities();
        // Denying both sets the static permissionDenied, shows a toast and starts nothing.
        activity.onRequestPermissionsResult(1, STORAGE, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ImportPic.permissionDenied);
        assertTrue(ShadowToast.showedToast("kindly Allow the Permission in order to Import Image"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After the denial, a result with request code 1234 must still leave the storage pair as
        // the last permission request.
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        assertArrayEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
