/*
 * Home screen for bringing an image in from the camera or the gallery and passing it on to
 * ImportedImageEditor, with referral popups, a banner ad, notification popups and a contest image
 * flow built around it. Each picker click records pickSource and then checks storage permission. A
 * missing permission is requested, and onRequestPermissionsResult reopens the picker that
 * pickSource names. Picker and page results come back through onActivityResult by request code and
 * go on to openImageEditor, which receives the code as the image source. Notification extras are
 * read at creation or by a receiver that is registered only between onResume and onPause. Static
 * popups and contestBitmap are shared with ImageLoaderTask, and onDestroy clears the popups only
 * when this instance created them.
 */
package com.teldetra.erixa;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class ImportPic extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener
{
    ImageView previewImage=null;
    /**
     * Request code used when the page is opened for a result, so that returning to this screen
     * reaches the fbRequestCode case in onActivityResult and shows the follow-up popup.
     */
    final int fbRequestCode = 148;
    /**
     * Written only by onRequestPermissionsResult: true after the storage request was refused,
     * false after it was granted.
     */
    static public boolean permissionDenied=false;
    /**
     * 0 means camera and 1 means gallery. It is set before the permission check so that the value
     * survives the system permission dialog and the grant handler reopens the right picker. If no
     * click has been recorded, the default of 1 picks the gallery.
     */
    static public int pickSource=1;

    LinearLayout cameraWrapper=null;
    LinearLayout galleryWrapper=null;
    LinearLayout referralWrapper=null;
    PopupWindow fbPopup = null;

    /**
     * Target Uri handed to the camera app. It is kept in instance state because this activity can
     * be recreated while the camera is in front, and the result handler reads the field rather
     * than the returned Intent.
     */
    Uri imageUri=null;
    /**
     * File behind imageUri, used only to ask the media scanner to index the photo after a
     * successful capture. It is reset on every createImageFile call.
     */
    File capturedFile=null;

    /**
     * Used in folder and file names, e.g. the capture folder becomes Erixa_Images_Captured and
     * each capture is named Erixa_ followed by a timestamp.
     */
    String appName="Erixa";
    String storageFolder="/DCIM";
    /**
     * The three source strings go into the CONTENT_TYPE parameter of analytics events to group
     * them by origin.
     */
    String homeSource="homeicons";
    String notificationSource="notificationsClicked";
    String adSource="rev";

    /**
     * Built once per instance from the external storage root, e.g.
     * <external>/DCIM/Erixa/Erixa_Contest_Images, and used as the save folder for contest images.
     */
    public final String contestFolderPath=Environment.getExternalStorageDirectory()+storageFolder+"/"+appName+"/"+appName+"_Contest_Images";

    //notification action codes
    String styleCode="1";
    /**
     * These codes are compared as strings with the notAction extra. The default notAction of "0"
     * matches none of them.
     */
    String coolPackCode="2";
    String postsCode="3";
    String generalCode="4";
    String contestCode="5";

    //Ads
    private AdView bannerAd;

    //Firebase
    private FirebaseAnalytics analytics;

    //Broadcaster
    BroadcastReceiver notificationReceiver=null;

    /**
     * Both permissions are requested together under request code 1. grantResults[0] in the result
     * handler therefore refers to the first entry, READ_EXTERNAL_STORAGE.
     */
    private static String[] STORAGE_PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE};


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme has to be set before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_pic);

        // A second instance started on top of an existing task closes itself, so only the root
        // instance runs the setup below. Its onDestroy still runs, and dismissPopup leaves the
        // root instance's popups alone.
        if (!isTaskRoot())
        {
            finish();
            return;
        }

        cameraWrapper=findViewById(R.id.import_fromcam_wrapper);
        galleryWrapper=findViewById(R.id.import_fromgallery_wrapper);
        referralWrapper=findViewById(R.id.referral_wrapper);

        // The listeners are instance fields initialised with the object, so they already exist
        // when they are attached here.
        cameraWrapper.setOnClickListener(cameraClickListener);
        galleryWrapper.setOnClickListener(galleryClickListener);
        referralWrapper.setOnClickListener(referralClickListener);

        //Referral

        try {
            // Views passed to ReferralHandler under named keys. Each inflate call with a non-null
            // root attaches the layout to that wrapper and returns the wrapper. With a null root
            // it returns the new layout view itself.
            HashMap<String,Object> dependencies=new HashMap<String,Object>();

            View referralPointsAwardedParent=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_referralpts_awarded,findViewById(R.id.ref_points_awarded_wrapper)); //dependency pointsAwardedPopup
            View referralSuccessParent=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_refered_pts,findViewById(R.id.refered_pts_wrapper)); //dependency refSuccessPopup

            dependencies.put("refptsAwardedPopupParent",referralPointsAwardedParent);
            dependencies.put("refSuccessPopupParent",referralSuccessParent);

            // Kept in its own try block, so a failure here is reported but still lets the referral
            // database setup below run.
            ReferralHandler.setDependencies(this,dependencies);
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in resolving dependencies from ImportPic with ReferralHandler : "+ e.toString(),Toast.LENGTH_SHORT).show();
        }

        // Runs even when the dependency step above failed, because each step has its own try
        // block.
        try {
            ReferralHandler.setupReferralDb(this);
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in initializing Ref Operations : "+e.toString(),Toast.LENGTH_SHORT).show();
        }


        //Ads

        try
        {
            // Rectangle banner with a 250 height. It is added to the bottom container before
            // loading so that it has a place to render.
            bannerAd = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.RECTANGLE_HEIGHT_250);
            LinearLayout adContainer = findViewById(R.id.banner_container_home_bottom);
            adContainer.addView(bannerAd);

            // Each ad outcome is logged under adSource. Every callback swallows its own
            // exceptions, so analytics trouble cannot break ad handling.
            bannerAd.setAdListener(new AdListener() {

                @Override
                public void onError(Ad ad, AdError adError) {
                    try {
                        logContentSelection("id_fan_homebottombanner_error", adError.getErrorMessage(), adSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        logContentSelection("id_fan_homebottombanner_loaded", "name_fan_homebottombanner_loaded", adSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    try {
                        logContentSelection("id_fan_homebottombanner_clicked", "name_fan_homebottombanner_clicked", adSource);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Impressions are left unlogged; only error, load and click are recorded.
                @Override
                public void onLoggingImpression(Ad ad) {
                }
            });

            // Loading starts last, after the listener is attached, so no callback is missed.
            bannerAd.loadAd();
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in FAN banners : "+e.toString(),Toast.LENGTH_SHORT).show();
        }



        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        try
        {
            // Only launches that carry extras, such as taps on a notification, are treated as
            // notification intents.
            if(getIntent().getExtras()!=null)
            {
                // Posting to the root layout defers the handling until the current layout pass is
                // done, so the wrapper views exist and the popups have a window to attach to.
                findViewById(R.id.import_image_layout).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //Handle Notification//
                        handleNotificationIntent(getIntent());
                    }
                });
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in handling Notification : "+e.toString(),Toast.LENGTH_SHORT).show();
        }

    }

    //Analytics
    public void logContentSelection(String contentId, String contentName, String source)
    {
        // Maps three caller strings onto one SELECT_CONTENT event. For example, a camera click
        // logs ITEM_ID id_home_fromcam, ITEM_NAME name_home_fromcam and CONTENT_TYPE homeicons.
        // Failures are caught and shown as a toast.
        try
        {
            //for logging the content selections
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, source);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Analytics for : "+contentId+" : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Camera entry point. If permission is already granted the camera opens at once. Otherwise a
     * request is made, this click only shows the hint toast, and the camera opens later from
     * onRequestPermissionsResult once the user grants it.
     */
    private View.OnClickListener cameraClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Must come before the request so that the grant handler sees 0 and calls openCamera.
            pickSource=0;
            int permissionCheck= ActivityCompat.checkSelfPermission(ImportPic.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck!= PackageManager.PERMISSION_GRANTED)
            {
                requestStoragePermission();
            }

            if(permissionCheck==PackageManager.PERMISSION_GRANTED)
            {
                openCamera();
           } else
            {
                Toast.makeText(ImportPic.this,"kindly Allow the Permission in order to Import Image from Camera",Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Prepares the output file before launching the capture. The camera writes the full-size photo
     * to imageUri instead of returning it in the result Intent.
     */
    public void openCamera() {
        Toast.makeText(ImportPic.this, "Opening Camera..", Toast.LENGTH_SHORT).show();
        Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        imageUri = this.getOutputUri(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        // A null Uri means the folder could not be created or the media type was not an image.
        // createImageFile has already shown a toast, so the launch is skipped without logging.
        if(imageUri==null)
        {
            return; //createImageFile has said why
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);

        // Code 0 selects the camera case in onActivityResult and is later passed on as
        // importedImgSource.
        final int requestCode=0;
        startActivityForResult(intent,requestCode);
        logContentSelection("id_home_fromcam", "name_home_fromcam",homeSource);
    }


    /**
     * Gallery entry point, following the same grant-or-request pattern as the camera listener,
     * with pickSource 1.
     */
    private View.OnClickListener galleryClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            pickSource=1;
            int permissionCheck= ActivityCompat.checkSelfPermission(ImportPic.this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck!= PackageManager.PERMISSION_GRANTED)
            {
                requestStoragePermission();
            }
            if(permissionCheck==PackageManager.PERMISSION_GRANTED)
            {
                openGallery();
            } else
            {
                Toast.makeText(ImportPic.this,"kindly Allow the Permission in order to Import Image from Gallery",Toast.LENGTH_LONG).show();
            }
        }
    };

    public void openGallery()
    {
        Toast.makeText(ImportPic.this, "Opening Gallery..", Toast.LENGTH_SHORT).show();
        final int requestCode=1;
        // ACTION_PICK over external images returns the chosen item's Uri in the result Intent's
        // data, which is read in case 1 of onActivityResult.
        startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),requestCode);
        logContentSelection("id_home_fromgallery", "name_home_fromgallery",homeSource);
    }


    /**
     * When ReferralHandler reports that a reference was already made, only the refer-others popup
     * is offered. Otherwise a menu offers both choices.
     */
    private View.OnClickListener referralClickListener=new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(ReferralHandler.isReferenceMade())
            {
                showReferralReferPopup();
            }else
            {
                showPopup(v);
            }
        }
    };


    //Referral Popup

    public void showPopup(View v)
    {
        // The menu is anchored to the clicked view, and this activity handles its item clicks
        // through onMenuItemClick.
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.referral_menu);

        MenuItem menuItem=popup.getMenu().findItem(R.id.referral_mainmenu);
        if(menuItem!=null)
        {
            // Removes the submenu's header so that only its items appear when it is opened below.
            menuItem.getSubMenu().clearHeader();
        }

        popup.show();
        openOptionsMenu();

        // Opens the submenu directly, so the user sees the refer-others and being-referred entries
        // without first tapping the main entry.
        popup.getMenu().performIdentifierAction(R.id.referral_mainmenu, 0);
    }

    /**
     * Returns true for the two referral entries it handles and false for anything else, such as
     * the parent entry.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.referral_menu_referothers:
                showReferralReferPopup();
                return true;

            case R.id.referral_menu_beingreferred:
                showReferralEnterPopup();
                return true;
        }
        return false;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onRestoreInstanceState reads. A null imageUri is stored as
        // null.
        outState.putParcelable("file_uri", imageUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the camera target after recreation, so case 0 of onActivityResult still knows
        // where the photo was written.
        imageUri = savedInstanceState.getParcelable("file_uri");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);

        try
        {
            switch (requestCode)
            {
                // Camera result. The photo is at imageUri, not in data, so the field is used. A
                // cancelled capture leaves resultCode unequal to RESULT_OK, and nothing happens.
                case 0:
                    if (resultCode==RESULT_OK)
                    {
                        //for auto-refreshing gallery
                        if (capturedFile != null) {
                            // Asks the media scanner to index the new JPEG so that it appears in
                            // gallery apps. It is skipped when createImageFile left capturedFile
                            // null.
                            MediaScannerConnection.scanFile(ImportPic.this, new String[] { capturedFile.getPath() }, new String[] { "image/jpeg" }, null);
                        }
                        openImageEditor(imageUri,requestCode);
                        Toast.makeText(ImportPic.this,"Your Uri : "+imageUri,Toast.LENGTH_SHORT).show();
                    }
                    break;

                case 1:
                    if (resultCode == Activity.RESULT_OK) {
                        showToast("Loading... Please Wait..");
                        // The gallery result carries the selected Uri in data. A null data here
                        // throws and is caught by the outer handler.
                        openImageEditor(data.getData(),requestCode);
                    }
                    break;

                // Returning from the page always shows the follow-up popup, whatever resultCode
                // is.
                case fbRequestCode:
                    showErixaFbPopup(); //returning from the FB page
                    break;

                // On Android M and later the overlay permission is checked. Whether it is granted
                // or not, the flow continues with the storage permission request; only the hint
                // toast differs.
                case 1234:

                    try
                    {
                        if (requestCode == 1234)
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                if (!Settings.canDrawOverlays(this))
                                {
                                    Toast.makeText(this,"kindly Enable the Overlay Permission for Better Performance of the App",Toast.LENGTH_LONG).show();
                                    checkAndRequestStorage(this);
                                }else
                                {
                                    // continue here
                                    checkAndRequestStorage(this);
                                }
                            } else
                            {
                                // continue here
                                checkAndRequestStorage(this);
                            }
                        }
                    }catch(Exception e)
                    {
                        e.printStackTrace();
                        Toast.makeText(ImportPic.this,"Error in Importing Pic"+e.toString(),Toast.LENGTH_SHORT).show();
                    }

                    break;

                // Unknown request codes are ignored.
                default:
                    return;
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(ImportPic.this,"Error in Importing Pic"+e.toString(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Hands the image to the editor screen. The source code tells it where the image came from: 0
     * camera, 1 gallery, 555 contest download.
     */
    private void openImageEditor(Uri imageUri,int requestCode)
    {
        Intent intentImport = new Intent(ImportPic.this,ImportedImageEditor.class);
        intentImport.putExtra("importedImgUri",imageUri);
        intentImport.putExtra("importedImgSource",requestCode);
        startActivity(intentImport);
    }

    /**
     * Static so that any Activity can use it. It does nothing when write access is already
     * granted, and otherwise requests both storage permissions under code 1 for
     * onRequestPermissionsResult.
     */
    public static void checkAndRequestStorage(Activity activity)
    {
        int permissionCheck= ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck!= PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults)
    {
        // Only code 1, the storage request, is handled. An empty grantResults, as after an
        // interrupted dialog, counts as a refusal.
        if (requestCode==1)
        {
            try
            {
                if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED)
                {
                    permissionDenied=false;
                    // A grant always reopens the picker named by pickSource. This includes
                    // requests that came from saveContestImage or from the overlay path.
                    if(pickSource==0)
                    {
                        openCamera();
                    }else
                    {
                        openGallery();
                    }
                }
                else
                {
                    permissionDenied=true;
                    Toast.makeText(ImportPic.this,"kindly Allow the Permission in order to Import Image",Toast.LENGTH_LONG).show();
                }
            }catch(Exception e)
            {
                Toast.makeText(this,"Error in Permission Result"+e.toString(),Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void requestStoragePermission()
    {
        checkAndRequestStorage(this);
    }


    /**
     * Returns null when createImageFile fails. Above Android M the file is wrapped by FileProvider
     * under the given authority as a content Uri; on M and below a plain file Uri is returned.
     */
    public Uri getOutputUri(int mediaType)
    {
        File imageFile=createImageFile(mediaType);
        if(imageFile==null)
        {
            return null;
        }
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M)
        {
            return FileProvider.getUriForFile(ImportPic.this, "com.example.erixa.provider", imageFile);
        }else
        {
            return Uri.fromFile(imageFile);
        }
    }

    private File createImageFile(int type)
    {
        // Cleared first so that every null return leaves no stale file from an earlier capture.
        capturedFile=null;

        String imgCapturedFolderPath=appName+"_Images_Captured";
        File imgCapturedFolder = new File(Environment.getExternalStorageDirectory()+storageFolder+"/"+appName+"/"+imgCapturedFolderPath);
        // mkdirs runs only when the folder is missing. A failed mkdirs on a missing folder aborts
        // with a toast.
        if (!imgCapturedFolder.exists() && !imgCapturedFolder.mkdirs())
        {
            Toast.makeText(ImportPic.this,"Failed to create "+imgCapturedFolderPath+" directory",Toast.LENGTH_SHORT).show();
            return null;
        }

        if (type==MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
        {
            // Names are unique only to the second, since the stamp is day, month, year, then hour,
            // minute, second.
            String imgTimestamp=new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
            String imageFileName=appName+"_"+imgTimestamp+".jpg";
            capturedFile = new File(imgCapturedFolder,imageFileName);
        }
        else
        {
            // Only image media is supported. Any other type returns null, although the folder may
            // already have been created.
            return null;
        }

        return capturedFile;
    }

    public void showToast(String msg)
    {
        // Long toast centred on screen, used for progress and notification greetings.
        Toast toast=Toast.makeText(this,msg,Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    public void showReferralReferPopup()
    {
        try {
            // ReferralHandler receives this activity and the wrapper view that the refer popup is
            // built under.
            ReferralHandler.showReferPopup(this, findViewById(R.id.referral_refer_wrapper));
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Referral Refer Popup from Import Pic : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    public void showReferralEnterPopup()
    {
        try
        {
            // Same pattern as the refer popup, using the enter-code wrapper.
            ReferralHandler.showEnterPopup(this,findViewById(R.id.referral_enter_wrapper));
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Referral Enter Popup from Import Pic : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Reads only the known extra keys, ignores all others and leaves missing values as empty
     * strings. It then dispatches on notAction to one of five popups or actions. Any exception,
     * for instance a non-string notAction extra that comes back null, ends in the catch with a
     * toast.
     */
    public void handleNotificationIntent(Intent intent)
    {
        try
        {
            //Handle Notification
            final Bundle extras = intent.getExtras();
            // The default "0" matches no action code, so an intent without notAction shows nothing
            // but is still logged.
            String notAction = "0";
            String newCatIcon="";
            String newCatName="";
            String mainHead="";
            String subHead="";
            String img="";
            String mainMsg="";
            String link="";
            String tips="";
            String contestSubHead="";
            String contestMainHead="";
            String contestMainMsg="";
            String contestImg="";
            String contestLink="";
            String contestTips="";



            if (extras != null)
            {
                // Walking keySet and matching names takes each value through getStringExtra.
                for (String key : extras.keySet())
                {
                    if(key.equals("newCatNameToNotify"))
                    {
                        newCatName=intent.getStringExtra(key);
                    }
                    else if(key.equals("newCatIconToNotify"))
                    {
                        newCatIcon=intent.getStringExtra(key);
                    }
                    else if(key.equals("notAction"))
                    {
                        notAction=intent.getStringExtra(key);
                    }
                    else if(key.equals("mainHeadToNotify"))
                    {
                        mainHead=intent.getStringExtra(key);
                    }
                    else if(key.equals("subHeadToNotify"))
                    {
                        subHead=intent.getStringExtra(key);
                    }
                    else if(key.equals("imgToNotify"))
                    {
                        img=intent.getStringExtra(key);
                    }
                    else if(key.equals("mainMsgToNotify"))
                    {
                        mainMsg=intent.getStringExtra(key);
                    }
                    else if(key.equals("linkToNotify"))
                    {
                        link=intent.getStringExtra(key);
                    }
                    else if(key.equals("tipsToNotify"))
                    {
                        tips=intent.getStringExtra(key);
                    }
                    else if(key.equals("contestMainHeadToNotify"))
                    {
                        contestMainHead=intent.getStringExtra(key);
                    }
                    else if(key.equals("contestSubHeadToNotify"))
                    {
                        contestSubHead=intent.getStringExtra(key);
                    }
                    else if(key.equals("contestImgToNotify"))
                    {
                        contestImg=intent.getStringExtra(key);
                    }
                    else if(key.equals("contestMainMsgToNotify"))
                    {
                        contestMainMsg=intent.getStringExtra(key);
                    }
                    else if(key.equals("contestLinkToNotify"))
                    {
                        contestLink=intent.getStringExtra(key);
                    }
                    else if(key.equals("contestTipsToNotify"))
                    {
                        contestTips=intent.getStringExtra(key);
                    }
                }

                // Style and cool packs share one popup method, told apart by their parent wrapper
                // and their code.
                if(notAction.equals(styleCode))
                {
                    showToast("Dear User, New Style Pack Arrived !!");
                    View newStyleParent = findViewById(R.id.notification_wrapper);
                    NotificationPopupHandler handler=new NotificationPopupHandler();
                    handler.showStylePackPopup(newCatName,newCatIcon,this,newStyleParent,styleCode);
                }else if(notAction.equals(coolPackCode))
                {
                    showToast("Dear User, Check Out this Cool Pack !!");
                    View newStyleExParent = findViewById(R.id.notification_ex_wrapper);
                    NotificationPopupHandler handler=new NotificationPopupHandler();
                    handler.showStylePackPopup(newCatName,newCatIcon,this,newStyleExParent,coolPackCode);
                }
                else if(notAction.equals(postsCode))
                {
                    showToast("Dear User, Check Out some Awesome Posts !!");
                    // Opened for a result, so that returning lands in the fbRequestCode case and
                    // shows the page popup.
                    openErixaFbPage(true);
                }
                else if(notAction.equals(generalCode))
                {
                    showToast("Dear User, Check this out!!");
                    View genNotParent = findViewById(R.id.notification_genmsg_wrapper);
                    NotificationPopupHandler handler=new NotificationPopupHandler();
                    handler.showGenericPopup(this,genNotParent,mainHead,subHead,img,mainMsg,link,tips);

                }else if(notAction.equals(contestCode))
                {
                    showToast("Dear User, Join Contest and showcase Ur Talent!!");
                    View contestParent = findViewById(R.id.notification_contest_wrapper);
                    // The contest popup is built by this class itself, because joining needs
                    // openImageEditor and the shared contestBitmap.
                    showContestNotificationPopup(this,contestParent,contestMainHead,contestSubHead,contestImg,contestMainMsg,contestLink,contestTips);
                }

                // Logged for every extras bundle, whether or not the code matched, e.g. notAction
                // 5 gives id_notcodeclicked_5.
                logContentSelection("id_notcodeclicked_"+notAction, "name_notcodeclicked_"+notAction,notificationSource);
            }

        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Notification NewStyle Popup from Import Pic : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        // Receives ACTION_SEND broadcasts and feeds each one through the same handler used at
        // launch.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // A fresh receiver is created on every resume, matching the unregister in onPause.
        notificationReceiver=new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, final Intent intent)
            {
                // Posted to the layout for the same reason as in onCreate, so that popups are
                // shown after layout and not inside onReceive.
                findViewById(R.id.import_image_layout).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //Handle Notification//
                        handleNotificationIntent(intent);
                    }
                });
            }
        };

        // Broadcasts are delivered only from senders holding the permission named after this
        // package, and the handler runs on the main thread.
        registerReceiver(notificationReceiver,filter,getPackageName()+".permission.NOTIFY",null); //only this app's broadcasts
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balances the registration in onResume, so notifications reach this screen only while it
        // is in the foreground.
        unregisterReceiver(notificationReceiver);
    }


    /**
     * With forResult true, returning triggers showErixaFbPopup through fbRequestCode. With false,
     * the return does not lead back to the popup.
     */
    public void openErixaFbPage(boolean forResult) {
        try
        {
            Intent fbIntent=new Intent(Intent.ACTION_VIEW);

            fbIntent.setData(Uri.parse(getFbPageUrl(this)));

            if(forResult)
            {
                startActivityForResult(fbIntent,fbRequestCode);
            }else
            {
                startActivity(fbIntent);
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in opening Erixa FB Page : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    //picks the page link form supported by the installed Facebook app
    public String getFbPageUrl(Context context) {

        // The installed app's versionCode decides the link form. Without the app installed, the
        // web page address is returned.
        final PackageManager packageManager = context.getPackageManager();
        int fbVersionCode=0;
        try {
            PackageInfo fbInfoPack = packageManager.getPackageInfo("com.facebook.katana", 0);
            fbVersionCode=fbInfoPack.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return "https://www.facebook.com/examplebrandpage";
        }

        // At or above this version code the web address is wrapped in the facewebmodal form; below
        // it, the page form is used.
        if (fbVersionCode >= 3002850) {
            return "fb://facewebmodal/f?href=" + "https://www.facebook.com/examplebrandpage";
        } else {
            return "fb://page/" + "examplebrandpage";
        }
    }

    /**
     * Opens the page without a result, so coming back does not reopen the popup. It then clears
     * fbPopup so that a later showErixaFbPopup can build a new one.
     */
    public void dismissFbPopupAndOpen()
    {
        try
        {
            openErixaFbPage(false);
            fbPopup.dismiss();
            fbPopup = null;
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in opening Erixa FB page from popup : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    public void showErixaFbPopup()
    {
        try
        {
            // Only one page popup exists at a time. While fbPopup is set, further calls do
            // nothing.
            if(fbPopup==null)
            {
                View erixaFbPopView=((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_erixafbpage,findViewById(R.id.points_erixafbpage_wrapper));
                // A wrap-content window centred on screen, built from the inflated layout.
                fbPopup=new PopupWindow(erixaFbPopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                fbPopup.showAtLocation(erixaFbPopView, Gravity.CENTER,0,0);

                //underlined text
                TextView fbPageInsTxt = erixaFbPopView.findViewById(R.id.points_fbpageins2);
                fbPageInsTxt.setClickable(true);
                // ORing in the flag keeps the existing paint flags and adds the underline that
                // marks the text as tappable.
                fbPageInsTxt.setPaintFlags(fbPageInsTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                fbPageInsTxt.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissFbPopupAndOpen();
                    }
                });

                Button disposeBut=erixaFbPopView.findViewById(R.id.erixafbpagedisposebutton);
                disposeBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Clearing the field after dismissing is what allows the popup to be shown
                        // again later.
                        fbPopup.dismiss();
                        fbPopup = null;
                    }
                });

                Button launchBut=erixaFbPopView.findViewById(R.id.erixafbpagelaunchbutton);
                launchBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissFbPopupAndOpen();
                    }
                });
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Erixa FB Page Popup : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Last downloaded contest image, shared by ImageLoaderTask and the join button. It is static
     * and is not reset when a popup closes.
     */
    public static Bitmap contestBitmap=null;
    /**
     * Static so that the static setContestImage can reach the popup after a background download.
     * It is null whenever no contest popup is showing.
     */
    public static PopupWindow contestPopup=null;

    /**
     * Builds the contest popup once while none is showing. Each optional text is revealed only
     * when it is non-empty. The image is downloaded for display, and Join either saves the already
     * downloaded bitmap or starts a second download that saves and then opens the editor.
     */
    public void showContestNotificationPopup(final Context context,View parent,final String mainHead,String subHead,final String contestImg,String mainMsg,final String link,String tips)
    {
        try
        {
            if(contestPopup==null)
            {
                View contestPopView=((LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_notification_contest,(ViewGroup)parent);
                contestPopup=new PopupWindow(contestPopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contestPopup.showAtLocation(contestPopView, Gravity.CENTER,0,0);

                if(mainHead!=null && mainHead.length()>0)
                {
                    TextView mainHeadTxt=contestPopView.findViewById(R.id.notification_contest_mainhead);
                    mainHeadTxt.setVisibility(View.VISIBLE);
                    mainHeadTxt.setText(mainHead);
                }

                if(subHead!=null && subHead.length()>0)
                {
                    TextView subHeadTxt=contestPopView.findViewById(R.id.notification_contest_subhead);
                    subHeadTxt.setVisibility(View.VISIBLE);
                    subHeadTxt.setText(subHead);
                }

                if(mainMsg!=null && mainMsg.length()>0)
                {
                    TextView mainMsgTxt=contestPopView.findViewById(R.id.notification_contest_mainmsg);
                    mainMsgTxt.setVisibility(View.VISIBLE);
                    mainMsgTxt.setText(mainMsg);
                }

                if(tips!=null && tips.length()>0)
                {
                    TextView tipsTxt=contestPopView.findViewById(R.id.notification_contest_tips);
                    tipsTxt.setVisibility(View.VISIBLE);
                    tipsTxt.setText(tips);
                }

                // The link is shown as underlined text. Tapping it opens the address with
                // ACTION_VIEW through the given context.
                if(link!=null && link.length()>0)
                {
                    TextView linkTxt=contestPopView.findViewById(R.id.notification_contest_link);
                    linkTxt.setVisibility(View.VISIBLE);
                    linkTxt.setText(link);
                    linkTxt.setClickable(true);
                    linkTxt.setPaintFlags(linkTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    linkTxt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));
                        }
                    });
                }

                if(contestImg!=null && contestImg.length()>0)
                {
                    RelativeLayout imgWrapper=contestPopView.findViewById(R.id.notification_contest_img_container);
                    imgWrapper.setVisibility(View.VISIBLE);
                    // Download for display only (saveToFile false). The thread pool executor lets
                    // it run in parallel with other AsyncTasks instead of queuing behind them.
                    new ImageLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,contestImg,context,contestCode,false);
                }

                Button closeBut = contestPopView.findViewById(R.id.button_contest_close);
                closeBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Close and dispose both dismiss the popup and clear the static field so
                        // that a later contest notification can show again.
                        contestPopup.dismiss();
                        contestPopup = null;
                    }
                });

                Button disposeBut=contestPopView.findViewById(R.id.notification_contest_disposebutton);
                disposeBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        contestPopup.dismiss();
                        contestPopup = null;
                    }
                });

                Button joinBut=contestPopView.findViewById(R.id.notification_contest_joinbutton);
                joinBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        contestPopup.dismiss();
                        contestPopup = null;
                        // Once the display download has finished, the bitmap is saved right away
                        // without fetching again. A null result from saveContestImage, such as
                        // missing permission, skips the editor.
                        if(contestBitmap!=null) //for fastloading the bitmap
                        {
                            Uri uri=saveContestImage(contestBitmap,contestFolderPath,appName+"_");
                            if(uri!=null)
                            {
                                openImageEditor(uri,555);
                            }
                        }else
                        {
                            // The image is not loaded yet, so it is fetched again with saveToFile
                            // true. showFetchResult then saves it and opens the editor.
                            new ImageLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,contestImg,context,contestCode,true);
                        }
                    }
                });

            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context,"Error in Generic Notification Contest Popup : "+e.toString(),Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Does nothing if the popup was closed before the download finished. A null bitmap leaves the
     * image empty but still hides the loader.
     */
    public static void setContestImage(Bitmap bitmap)
    {
        if(contestPopup!=null)
        {
            ImageView contestImage=contestPopup.getContentView().findViewById(R.id.notification_contest_img);
            if(bitmap!=null)
            {
                contestImage.setImageBitmap(bitmap);
            }
            ProgressBar loaderBar=contestPopup.getContentView().findViewById(R.id.notification_contest_img_loader);
            loaderBar.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the bitmap as a full-quality JPEG and returns its file Uri, or null when permission is
     * missing or writing fails. With the caller's prefix Erixa_ the file is named Erixa__ plus the
     * timestamp plus .jpg, with two underscores.
     */
    public Uri saveContestImage(Bitmap bitmap,String path,String imagePrePart)
    {
        try
        {
            int permissionCheck= ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(permissionCheck!= PackageManager.PERMISSION_GRANTED)
            {
                // Without permission the request is made and this call returns null after a toast.
                // A grant later reopens a picker chosen by pickSource instead of retrying the
                // save.
                requestStoragePermission();
            }

            if(permissionCheck==PackageManager.PERMISSION_GRANTED)
            {
                showToast("Loading Image for Contest.. Please Wait..");
                File dir = new File(path);
                // The result of mkdirs is not checked. If the folder is missing, opening the
                // stream below throws and the catch returns null.
                dir.mkdirs();
                String imgTimeStamp=new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());

                String JPGImageFileName=imagePrePart+"_"+imgTimeStamp+".jpg";
                File JPGFile = new File(dir, JPGImageFileName);
                FileOutputStream JPGOut = new FileOutputStream(JPGFile);
                try
                {
                    // Quality 100 is the maximum JPEG quality. The finally block closes the stream
                    // even when compress or flush throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, JPGOut);

                    JPGOut.flush();
                }finally
                {
                    JPGOut.close();
                }
                //refresh gallery automatically
                MediaScannerConnection.scanFile(ImportPic.this, new String[] { JPGFile.getPath() }, new String[] { "image/jpeg" }, null);

                // A plain file Uri is returned here, unlike the FileProvider Uri used for camera
                // captures.
                return Uri.fromFile(JPGFile);
            }else
            {
                showToast("kindly Allow the Permission in order to load Contest image");

            }

        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Loading Contest Image : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    @Override
    protected void onDestroy()
    {
        // The banner exists only when onCreate got past the task-root check and the ad setup.
        if (bannerAd != null)
        {
            bannerAd.destroy();
        }
        //static popups of this screen go with it, so that the next one can show them again
        contestPopup=dismissPopup(contestPopup);
        ReferralHandler.referPopup=dismissPopup(ReferralHandler.referPopup);
        ReferralHandler.enterPopup=dismissPopup(ReferralHandler.enterPopup);
        ReferralHandler.pointsAwardedPopup=dismissPopup(ReferralHandler.pointsAwardedPopup);
        ReferralHandler.referredPopup=dismissPopup(ReferralHandler.referredPopup);
        NotificationPopupHandler.stylePackPopup=dismissPopup(NotificationPopupHandler.stylePackPopup);
        NotificationPopupHandler.genericPopup=dismissPopup(NotificationPopupHandler.genericPopup);
        super.onDestroy();
    }

    /**
     * Dismisses and returns null only for a popup whose content was created from this activity.
     * Any other popup, such as one owned by the root instance while a duplicate finishes, is
     * returned unchanged so the static field keeps it.
     */
    private PopupWindow dismissPopup(PopupWindow popup)
    {
        if (popup != null && popup.getContentView().getContext() == this)
        {
            popup.dismiss();
            return null;
        }
        return popup;
    }


    /**
     * Inner, non-static task, so that its result handling can call saveContestImage and
     * openImageEditor on the activity. Its parameters are, in order, the image address, a Context,
     * a request type string and a Boolean save flag. The result is 1 on success, 2 when the host
     * cannot be resolved and 3 on any other failure.
     */
    public class ImageLoaderTask extends AsyncTask<Object, Void, Integer>
    {
        /**
         * Stays 1 when the download completes, even if decoding produced no bitmap.
         */
        int errorCode=1;
        String imageUrl="";
        Context context=null; //for displaying toast messages
        String requestType="0"; //for checking what kind of action needed
        boolean saveToFile=false; //default is to display


        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Integer doInBackground(Object... options)
        {
            // Runs off the main thread and does the whole download and decode through fetchBitmap.
            return fetchBitmap(options);
        }

        @Override
        protected void onProgressUpdate(Void... progress)
        {
            handleProgress(progress);
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Runs on the main thread, so the toasts and popup updates in showFetchResult are
            // allowed.
            showFetchResult(result);
        }


        protected Integer fetchBitmap(Object... params)
        {
            try
            {
                // The casts follow the argument order used by both callers. Another order throws
                // ClassCastException and yields code 3.
                imageUrl=(String) params[0];
                context=(Context) params[1];
                requestType=(String) params[2];
                saveToFile=(Boolean)params[3];

                URL url = new URL(imageUrl);
                URLConnection ucon = url.openConnection();
                ucon.connect();
                InputStream imageIn = ucon.getInputStream();
                try
                {
                    BufferedInputStream bis = new BufferedInputStream(imageIn);
                    // The decoded image is written straight into the shared static. decodeStream
                    // returns null for data it cannot decode, and the null then makes
                    // showFetchResult skip the save or display.
                    contestBitmap = BitmapFactory.decodeStream(bis);

                    //close streams after use
                    bis.close();
                }finally
                {
                    imageIn.close();
                }

            }catch(UnknownHostException e)
            {
                e.printStackTrace();
                errorCode=2;
            }catch (Exception e) {
                e.printStackTrace();
                errorCode=3;
            }

            return errorCode;
        }

        protected void handleProgress(Void... progress)
        {
        }

        protected void showFetchResult(Integer result)
        {
            try
            {
                // Codes 2 and 3 only show a toast. Anything else is treated as success and
                // continues to the bitmap check.
                if(result==2)
                {
                    Toast.makeText(context,"Kindly Enable Internet Connection, in order to fetch Contest Photo..",Toast.LENGTH_LONG).show();
                }else if(result==3)
                {
                    Toast.makeText(context,"Error in fetching Contest Photo..", Toast.LENGTH_LONG).show();
                }else
                {
                    // Acts only on contest requests that have a bitmap. saveToFile decides between
                    // saving then opening the editor with source 555, and showing the image in the
                    // popup.
                    if(contestBitmap!=null && requestType.equals(contestCode))
                    {
                        if(saveToFile)
                        {
                            Uri uri=saveContestImage(contestBitmap,contestFolderPath,appName+"_");
                            if(uri!=null)
                            {
                                openImageEditor(uri,555);
                            }
                        }else
                        {
                            setContestImage(contestBitmap);
                        }

                    }
                }
            }catch(Exception e)
            {
                e.printStackTrace();
                Toast.makeText(context,"Error in getImageBitmapLocalThread for Contest Notification onPostExecute : "+e.toString(),Toast.LENGTH_SHORT).show();
            }
        }

    }

}
