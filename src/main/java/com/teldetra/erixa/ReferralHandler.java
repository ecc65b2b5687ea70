/*
 * Runs a device-bound referral scheme. On start it registers or reloads a six-digit code, then
 * asks a remote endpoint how many people used that code and awards points for each new referral.
 * All state lives in static fields and two local SQLite databases: the referral table keeps one
 * row of id, code, referral count and a reference-made flag, and a separate points table keeps the
 * running balance. Every server request goes through callServer, which loads a URL in a hidden
 * WebView and hands the page text, by action number, to register, count or enter handling on the
 * main thread. Popups let the user share their own code through a chosen app or enter someone
 * else's code once, and the provider side only serves asset files for the shared image.
 */
package com.teldetra.erixa;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Subclasses ContentProvider only so openAssetFile can serve assets. Everything else is static and
 * called directly, so setDependencies and setupReferralDb must run with a Context before the
 * popups and server handling have their databases, ids and analytics.
 */
public class ReferralHandler extends ContentProvider {

    /**
     * Empty means no id yet. checkReferralCount, showReferPopup and showEnterPopup each test for a
     * non-empty value before doing anything.
     */
    public static String deviceId = "";

    /**
     * Holds the code from buildReferralCode or the one read back from the table, and stays empty
     * until one of those runs.
     */
    public static String referralCode = "";

    /**
     * Views supplied through setDependencies and used directly as popup content. When one is null,
     * the matching result is shown as toasts instead.
     */
    public static View pointsAwardedParent = null;
    public static View referredParent = null;

    /**
     * Used both for each new referral found by the count request and for the single award to a
     * user whose entered code is accepted. For example, three new referrals give 3 * 100 = 300
     * points.
     */
    public static int pointsPerReferral = 100;

    static String contentType = "referral";

    /**
     * Set only in setDependencies. Until then it is null.
     */
    private static FirebaseAnalytics analytics;

    /**
     * Both popup parents are optional, and a missing key leaves the field's previous value. A
     * value that isn't a View throws ClassCastException, which the catch turns into a toast, and
     * it also skips the analytics setup that follows.
     */
    public static void setDependencies(Context context, HashMap<String, Object> dependencies){
        try{
            if(dependencies.get("refptsAwardedPopupParent") != null){
                pointsAwardedParent = (View) dependencies.get("refptsAwardedPopupParent");
            }
            if(dependencies.get("refSuccessPopupParent") != null){
                referredParent = (View) dependencies.get("refSuccessPopupParent");
            }
            // logSelectContent depends on this. Before it runs, analytics is null and every log
            // call ends in that method's catch and its toast.
            analytics = FirebaseAnalytics.getInstance(context);
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in resolving dependencies in ReferralHandler : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Records a select-content analytics event with the given id, name and type. A failure never
     * reaches the caller; it only prints the trace and shows a toast naming the id.
     */
    public static void logSelectContent(String id, String name, String contentType, Context context){
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in Analytics for : " + id + " : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Base endpoint with query parameters appended by callers. Registration sends uuid, refercode
     * and method=create, the count request sends uuid alone, and entering another user's code
     * sends uuid and that refercode.
     */
    public static String referralServerUrl = "http://referral-server.example/referral.php";

    /**
     * Opened only by setupReferralDb. callServer's handlers and showEnterPopup use it without
     * opening it, so setupReferralDb must have run first.
     */
    public static SQLiteDatabase referralDb;
    public static String referralDbName = "ErixaReferralDB";
    public static String referralTable = "referralmanagement";
    /**
     * The four column names are created in this order, and setupReferralDb reads them by position
     * 0 to 3 in the same order.
     */
    public static String uuidColumn = "refUUID";
    public static String referralCodeColumn = "refReferralCode";
    public static String numOfReferralsColumn = "refNumOfReferrals";
    public static String referenceMadeColumn = "refReferenceMade";
    /**
     * Becomes true after this device's entry of another code is accepted, or when the stored flag
     * column is 1. showEnterPopup refuses to open while it is true.
     */
    public static boolean referenceMade = false;
    /**
     * Baseline taken from the stored row. The count handler subtracts it from the server's count
     * to find how many referrals are new.
     */
    public static int referralCount = 0;

    /**
     * The three action numbers tell the shared response handler in callServer which kind of
     * request a page's text answers.
     */
    public static int registerAction = 1;
    public static int countAction = 2;
    public static int enterAction = 3;

    /**
     * Opens or creates the referral database and its table. It then either starts a first
     * registration or loads the stored row into the static fields and refreshes the referral count
     * from the server.
     */
    public static void setupReferralDb(final Context context){
        try {
            referralDb = context.openOrCreateDatabase(referralDbName, Context.MODE_PRIVATE, null);
            // The column order here fixes the positions used by getString(0), getString(1),
            // getInt(2) and getInt(3) below.
            referralDb.execSQL("CREATE TABLE IF NOT EXISTS " + referralTable +
                    "(" + uuidColumn + " TEXT, " + referralCodeColumn + " TEXT, " +
                    numOfReferralsColumn + " INTEGER, " + referenceMadeColumn + " INTEGER);");

            Cursor resultSet = referralDb.rawQuery("SELECT * FROM " + referralTable, null);
            // An empty table means this device has never had a registration confirmed, whether it
            // is the first run or an earlier registration answer was not code0 or code1.
            if (resultSet.getCount() == 0) {
                ReferralHandler.deviceId = generateUuid(context);
                referralCode = buildReferralCode(ReferralHandler.deviceId);
                // deviceId and referralCode are set in memory before the server answers, so the
                // popups work at once. The row itself is only written later, by the register
                // handler, when the answer is code0 or code1.
                String URL = referralServerUrl + "?uuid=" + ReferralHandler.deviceId + "&refercode=" + referralCode + "&method=create";
                ReferralHandler.callServer(context, URL, registerAction);
            }
            else{
                // Only the first row is read, since the table is expected to hold a single row.
                if (resultSet.moveToNext()){
                    // A value already set in memory during this process wins over the stored one,
                    // so an id generated earlier in the same run isn't replaced.
                    if(ReferralHandler.deviceId != null && ReferralHandler.deviceId.length() == 0){
                        ReferralHandler.deviceId = resultSet.getString(0);
                    }
                    if(referralCode != null && referralCode.length() == 0){
                        referralCode = resultSet.getString(1);
                    }
                    // The stored count becomes the baseline before the count request is sent. That
                    // request is asynchronous, so any award happens after this method returns.
                    referralCount = resultSet.getInt(2);
                    ReferralHandler.checkReferralCount(context);
                    if(resultSet.getInt(3) == 1){
                        referenceMade = true;
                    }
                }
            }
            resultSet.close();

        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "sys error in making RefDb: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the count request only when an id is known. With an empty or null id it does nothing.
     * The answer is handled by the countAction branch in callServer.
     */
    public static void checkReferralCount(Context context){
        try {
            if (deviceId != null && deviceId.length() > 0) {
                final String URL = referralServerUrl + "?uuid=" + deviceId;
                callServer(context, URL, countAction);
            }
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "sys error in checking Ref Count: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isReferenceMade(){
        return referenceMade;
    }

    /**
     * Kept in a separate database file from the referral data and opened anew by every
     * updatePoints call.
     */
    public static SQLiteDatabase pointsDb;
    public static String pointsDbName = "ErixaDB";
    public static String pointsTable = "pointsmanagement";
    public static String pointsColumn = "points";
    /**
     * Starting balance written when the points table is first created. points caches the last
     * value read or written by updatePoints.
     */
    public static int initialPoints = 100;
    public static int points = initialPoints;

    // Loads the URL in a hidden WebView and hands the page text to the response listener.
    public static void callServer(final Context context, final String URL, final int action){

        // Each call builds its own WebView and listener, so two requests in flight, such as the
        // register and enter requests from showEnterPopup, are answered independently, in whatever
        // order their pages finish.
        try {
            final WebView view = new WebView(context);
            view.setVisibility(View.GONE);
            // JavaScript is needed only for the script injected after the page loads, which reads
            // the page text back through the bridge.
            view.getSettings().setJavaScriptEnabled(true);

            // A local class that captures context and action from the enclosing call, so one class
            // handles the answers to all three kinds of request.
            class ReferralResponseListener{
                ReferralResponseListener(){

                }
                /**
                 * The annotation lets the page's script call this method through the bridge object
                 * added below.
                 */
                @JavascriptInterface
                public void processHTML(final String html){
                    // The bridge calls this on its own thread: the answer is handled on the main thread, which shows toasts and popups.
                    if(Looper.myLooper() != Looper.getMainLooper()){
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                processHTML(html);
                            }
                        });
                        return;
                    }
                    // A null answer is ignored. An empty answer matters only for the enter
                    // request, which reports it as a connection problem.
                    if(html != null){
                        if(action == registerAction){
                            // Only code0 or code1 count as a confirmed registration. Any other
                            // answer leaves the table empty, so the next setupReferralDb or enter
                            // attempt generates an id and registers again.
                            if(html.length() != 0 && (html.equalsIgnoreCase("code0") ||
                                    html.equalsIgnoreCase("code1")) ){
                                try{
                                    referralDb.execSQL("INSERT INTO " + referralTable + " VALUES('"+
                                            ReferralHandler.deviceId + "','" + referralCode + "',0,0);");
                                }catch(Exception e){
                                    e.printStackTrace();
                                    showToast(context, "Error in Server - Referral Register : " + e.toString());
                                }
                            }
                        }
                        else if(action == countAction){
                            // code1 is treated as no data. Any other text must parse as an
                            // integer; an error page fails to parse and shows the connection
                            // toast.
                            if(html.length() != 0 && !html.equalsIgnoreCase("code1")){
                                int newReferralCount = 0;
                                try {
                                    newReferralCount = Integer.parseInt(html);
                                    // Example: a stored count of 2 and a server answer of 5 give
                                    // newRefs = 3 and newPts = 300. An answer equal to or below
                                    // the stored count awards nothing.
                                    if(newReferralCount > referralCount){
                                        int newRefs = newReferralCount - referralCount;
                                        int newPts = newRefs * pointsPerReferral;
                                        int totalPoints = updatePoints(context, newPts);
                                        // updatePoints returns 0 on failure, so the stored count
                                        // is raised only after the points were written. If the
                                        // points write fails, the next check finds the same
                                        // difference and tries again.
                                        if(totalPoints > 0){
                                            // The UPDATE has no WHERE clause and changes every
                                            // row, which is the single registration row. The value
                                            // is sent quoted and stored in an INTEGER column.
                                            referralDb.execSQL("UPDATE " + referralTable + " SET " +
                                                    numOfReferralsColumn + "='" + newReferralCount + "'");
                                            if(pointsAwardedParent != null){
                                                showPointsAwardedPopup(context, pointsAwardedParent, newRefs, newPts, totalPoints);
                                            }
                                            else{
                                                showToast(context, "Congrats!! You have : " + newRefs + " New Referrals");
                                                showToast(context,"You have Earned : " + newPts + "Points");
                                                showToast(context, "Total Points : " + totalPoints + "Points.. Refer More and Get More Points");
                                            }
                                        }
                                        else{
                                            showToast(context, "Error In Awarding Referral Points..");
                                        }
                                    }
                                }
                                catch(NumberFormatException e){
                                    e.printStackTrace();
                                    showToast(context, "Check Internet Connection..");
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                    showToast(context, "Error in updating Referral Count : " + e.toString());
                                }
                            }
                        }
                        else if(action == enterAction){
                            // An empty page body is taken to mean no network answer, and nothing
                            // is changed.
                            if(html.length() == 0){
                                showToast(context, "Could Not Add Referral.. Make Sure Internet is turned On and Try Again");
                            }
                            else if(html.equalsIgnoreCase("code0")){
                                try {
                                    int totalPoints = updatePoints(context, pointsPerReferral);
                                    if(totalPoints > 0){
                                        if(referredParent != null){
                                            showReferredPopup(context, referredParent, pointsPerReferral, totalPoints);
                                        }
                                        else{
                                            showToast(context, "Congrats!! Referred Successfully !!");
                                            showToast(context, "You have Earned : " + pointsPerReferral + " Points :)");
                                            showToast(context, "Total Points : " + totalPoints + "Points.. Refer More and Get More Points");
                                        }
                                    }
                                    else{
                                        showToast(context, "Error In Awarding Referral Points.. Please Try Again with another Referral Code..");
                                    }
                                    // This runs after the award branch whichever way it went, so
                                    // the flag is written even when updatePoints returned 0. The
                                    // UPDATE touches every row; if the registration row isn't
                                    // written yet, only the in-memory flag changes.
                                    try{
                                        referralDb.execSQL("UPDATE " + referralTable + " SET " + referenceMadeColumn + "='1'");
                                        referenceMade = true;
                                    }catch(Exception e){
                                        e.printStackTrace();
                                        showToast(context, "Error in making Reference Made Entry : " + e.toString());
                                    }
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                    showToast(context, "Error in Server - Adding Referral : " + e.toString());
                                }
                            }
                            else if(html.equalsIgnoreCase("code1")){
                                showToast(context, "The Given Referral code does not exist");
                            }
                            else if(html.equalsIgnoreCase("code2")){
                                showToast(context, "You cannot give Your own Referral Code.. You cannot Refer Yourself !!");
                            }
                            else if(html.equalsIgnoreCase("code3")){
                                showToast(context, "You have Already Referred this before");
                            }
                            else if(html.equalsIgnoreCase("code4")){
                                showToast(context, "Failed to Refer.. Please Try again later..");
                            }
                        }
                    }
                }
            }
            // The name HTMLOUT must match the window.HTMLOUT object used by the injected script in
            // onPageFinished.
            view.addJavascriptInterface(new ReferralResponseListener(), "HTMLOUT");

            view.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Runs a script in the loaded page that passes its visible body text to
                    // processHTML. The server's reply is therefore read as plain text, such as
                    // code0 or a number.
                    view.loadUrl("javascript:window.HTMLOUT.processHTML(document.body.innerText);");
                }
            });

            // Starts the load and returns at once. The answer arrives later through onPageFinished
            // and processHTML.
            view.loadUrl(URL);

        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in webview Call : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-null while the share popup is shown, which keeps a second one from opening. The close
     * and share buttons both reset it to null.
     */
    public static PopupWindow referPopup;

    /**
     * Shows this device's own code with close and share buttons. It opens only when no share popup
     * is open and both id and code are known, and otherwise reports that registration is still
     * running.
     */
    public static void showReferPopup(final Context context, final View rootView){

        try {
            if (referPopup == null) {

                if (deviceId != null && deviceId.length() > 0 && referralCode != null && referralCode.length() > 0 ) {

                    LayoutInflater referInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupReferView = referInflater.inflate(R.layout.popup_referral_refer, (ViewGroup) rootView);

                    // Built without the focusable flag, unlike the enter popup, because it takes
                    // no typed input.
                    referPopup = new PopupWindow(
                            popupReferView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    referPopup.showAtLocation(popupReferView, Gravity.CENTER, 0, 0);

                    TextView referralCodeText = popupReferView.findViewById(R.id.referral_refer_refcode);
                    referralCodeText.setText(referralCode);

                    Button referCloseButton = popupReferView.findViewById(R.id.button_referral_refer_close);

                    referCloseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            referPopup.dismiss();
                            referPopup = null;
                        }
                    });

                    Button referReferButton = popupReferView.findViewById(R.id.referral_refer_referbutton);

                    // Share builds the text from the string resource, swaps the placeholder for
                    // the code, opens the app chooser in shareReferral and closes this popup.
                    referReferButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            try{

                                Toast.makeText(context, "Select a Sharing method..", Toast.LENGTH_LONG).show();
                                // "694583" is the placeholder for the referral code in the share text
                                String referralText = context.getResources().getText(R.string.erixareferraltext).toString().replaceAll("694583", referralCode);
                                shareReferral(context, referralText);
                                referPopup.dismiss();
                                referPopup = null;

                            }catch(Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "Error in sharing Referral info from Generic Referral Refer Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    });

                    // Logged only when the popup actually opens, not when the registration check
                    // turns the user away.
                    logSelectContent("id_popup_sharerefcode", "name_popup_sharerefcode", contentType, context);
                }
                else {
                    showToast(context, "Referral Registration is in Progress.. Please Try again after few seconds..");
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in Generic Referral Refer Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Non-null while the code-entry popup is shown. The dismiss listener clears it on every kind
     * of dismissal.
     */
    public static PopupWindow enterPopup;

    /**
     * Lets a user enter another user's code, once per device. It requires a known id and code, and
     * a false referenceMade, then sends the enter request whose answer is handled by the
     * enterAction branch in callServer.
     */
    public static void showEnterPopup(final Context context, final View rootView){

        try {
            if (enterPopup == null) {

                if (deviceId != null && deviceId.length() > 0 && referralCode != null && referralCode.length() > 0) {

                    if (!referenceMade) {
                        LayoutInflater referInflater = (LayoutInflater) context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupEnterView = referInflater.inflate(R.layout.popup_referral_enter, (ViewGroup) rootView);

                        // The fourth argument makes the popup focusable, which the EditText needs
                        // to receive keyboard input.
                        enterPopup = new PopupWindow(
                                popupEnterView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, true
                        );

                        enterPopup.showAtLocation(popupEnterView, Gravity.TOP, 0, 0);

                        final EditText editText = popupEnterView.findViewById(R.id.referral_enter_edittext);

                        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Forces the soft keyboard open for the text field. hideKeyboard toggles
                        // it again when the popup is dismissed.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                                InputMethodManager.HIDE_IMPLICIT_ONLY);
                        editText.requestFocus();

                        Button referCloseButton = popupEnterView.findViewById(R.id.button_referral_enter_close);

                        referCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                enterPopup.dismiss();
                                enterPopup = null;
                            }
                        });

                        Button referEnterButton = popupEnterView.findViewById(R.id.referral_enter_submitbutton);

                        referEnterButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String userReferralCode = editText.getText().toString();
                                    // Accepts exactly six digits, the same shape buildReferralCode
                                    // produces. Anything else keeps the popup open and shows a
                                    // toast.
                                    if (isValidReferralCode(userReferralCode)) {
                                        enterPopup.dismiss();
                                        enterPopup = null;
                                        // If registration was never confirmed, a fresh id and code
                                        // are generated and registered before entering. Nothing
                                        // makes the enter request below wait for that registration
                                        // to finish.
                                        Cursor resultSet = referralDb.rawQuery("SELECT * FROM " + ReferralHandler.referralTable, null);
                                        if (resultSet.getCount() == 0) {
                                            ReferralHandler.deviceId = generateUuid(context);
                                            ReferralHandler.referralCode = buildReferralCode(ReferralHandler.deviceId);
                                            String URL = referralServerUrl + "?uuid=" + ReferralHandler.deviceId + "&refercode=" + ReferralHandler.referralCode + "&method=create";
                                            ReferralHandler.callServer(context, URL, registerAction);
                                        }
                                        resultSet.close();
                                        if (ReferralHandler.deviceId != null && ReferralHandler.deviceId.length() > 0) {
                                            showToast(context, "Adding Referral.. Please Wait..");
                                            // The entered code goes in refercode, without
                                            // method=create, which marks this as an entry rather
                                            // than a registration.
                                            final String URL = referralServerUrl + "?uuid=" + ReferralHandler.deviceId + "&refercode=" + userReferralCode;
                                            ReferralHandler.callServer(context, URL, enterAction);
                                            logSelectContent("id_action_enterref", "name_action_enterref", contentType, context);
                                        }else {
                                            showToast(context, "Error in Registering UUID - could'nt accept reference.. Please Try Again..");
                                        }
                                    }
                                    else {
                                        showToast(context, "Enter full Valid Referral Code");
                                    }
                                }catch(Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(context, "Error in entering Referral code of referrer from Generic Referral Enter Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        // Runs for every dismissal, including the close and submit buttons, so
                        // enterPopup is always null afterwards and the keyboard is toggled back.
                        enterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                enterPopup = null;
                                ReferralHandler.hideKeyboard(editText);
                            }
                        });

                        logSelectContent("id_popup_enterref", "name_popup_enterref", contentType, context);
                    }
                    else{
                        showToast(context, "You have already Referred !!");
                    }
                }
                else{
                    // Without a known id and code the popup is refused, and setupReferralDb runs
                    // again to register or reload them.
                    showToast(context, "Referral not Registered Yet.. Please Try Again after few seconds..");
                    setupReferralDb(context);
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in Generic Referral Enter Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the soft input, the counterpart of the forced toggle in showEnterPopup. A null view
     * does nothing.
     */
    public static void hideKeyboard(View view){
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    public static PopupWindow pointsAwardedPopup;
    /**
     * Shows the count award using the supplied parent view itself as the popup content. It opens
     * only when no such popup is open and refs, ptsEarned and totalPoints are all positive, and
     * otherwise does nothing.
     */
    public static void showPointsAwardedPopup(final Context context, View popupView, int refs, int ptsEarned, int totalPoints){
        try{
            if(pointsAwardedPopup == null) {
                if(refs > 0 && ptsEarned > 0 && totalPoints > 0) {
                    pointsAwardedPopup = new PopupWindow(
                            popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    pointsAwardedPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                    TextView numOfRefsText = popupView.findViewById(R.id.ref_points_numofrefs_text);
                    numOfRefsText.setText("You have " + refs + " New Referral");

                    TextView ptsEarnedText = popupView.findViewById(R.id.ref_points_ptsearned_text);
                    ptsEarnedText.setText("You have Earned " + ptsEarned + " Points :)");

                    TextView totalPtsText = popupView.findViewById(R.id.ref_points_totalpts_text);
                    totalPtsText.setText("Total Points : " + totalPoints);

                    Button disposeButton = popupView.findViewById(R.id.refpointsawardeddisposebutton);

                    disposeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pointsAwardedPopup.dismiss();
                            pointsAwardedPopup = null;
                        }
                    });

                    Button referMoreButton = popupView.findViewById(R.id.refpointsrefmorebutton);
                    referMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                Toast.makeText(context, "Select a Sharing method..", Toast.LENGTH_LONG).show();
                                // Same placeholder substitution as in showReferPopup, so the
                                // shared text carries this device's code.
                                String referralText = context.getResources().getText(R.string.erixareferraltext).toString().replaceAll("694583", referralCode);
                                shareReferral(context, referralText);
                                pointsAwardedPopup.dismiss();
                                pointsAwardedPopup = null;
                            }catch(Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "Error in sharing Referral info from Generic Referral Points Awarded Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in Generic Referral Points Awarded Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public static PopupWindow referredPopup;
    /**
     * Shows the award for an accepted entered code, with the same once-at-a-time guard and the
     * same positive-value checks as showPointsAwardedPopup.
     */
    public static void showReferredPopup(final Context context, View popupView, int ptsEarned, int totalPoints){
        try{
            if(referredPopup == null) {
                if(ptsEarned > 0 && totalPoints > 0) {
                    referredPopup = new PopupWindow(
                            popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    referredPopup.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                    TextView ptsEarnedText = popupView.findViewById(R.id.refered_pts_ptsearned_text);
                    ptsEarnedText.setText("You have Earned " + ptsEarned + " Points :)");

                    TextView totalPtsText = popupView.findViewById(R.id.refered_pts_totalpts_text);
                    totalPtsText.setText("Total Points : " + totalPoints);

                    Button disposeButton = popupView.findViewById(R.id.referedptsdisposebutton);

                    disposeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            referredPopup.dismiss();
                            referredPopup = null;
                        }
                    });

                    Button referMoreButton = popupView.findViewById(R.id.referedptsreferandearnbutton);
                    referMoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Toast.makeText(context, "Select a Sharing method..", Toast.LENGTH_LONG).show();
                                String referralText = context.getResources().getText(R.string.erixareferraltext).toString().replaceAll("694583", referralCode);
                                shareReferral(context, referralText);
                                referredPopup.dismiss();
                                referredPopup = null;
                            }catch(Exception e) {
                                e.printStackTrace();
                                Toast.makeText(context, "Error in sharing Referral info from Generic Referred Successful Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in Generic Referred Successful Popup : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: "123456" passes, while "12345", "12a456" and null fail. The regex alone already
     * requires six digits.
     */
    public static boolean isValidReferralCode(String referralCode){
        return (referralCode != null && referralCode.length() == 6 && referralCode.matches("\\d{6}"));
    }

    /**
     * Lists the apps that can take the share intent, shows them in a dialog, and on a pick adjusts
     * the intent for that package before launching it directly.
     */
    private static void shareReferral(final Context context, final String referralText) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, referralText);
        final List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        // Sorting happens before the labels are built, so the dialog index which maps straight
        // back into resolveInfos.
        sortShareApps(resolveInfos);
        final List<String> labelList = new ArrayList<>();
        for (ResolveInfo ri : resolveInfos) {
            // Two packages get fixed labels; every other app uses its own loaded label.
            if (ri.activityInfo.packageName.equals("com.facebook.katana")) {
                labelList.add("Facebook");
            } else if (ri.activityInfo.packageName.equals("com.instagram.android")) {
                labelList.add("Instagram");
            } else {
                labelList.add(ri.loadLabel(context.getPackageManager()).toString());
            }
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Refer Via...");

        builder.setItems(labelList.toArray(new CharSequence[labelList.size()]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo chosenResolver = resolveInfos.get(which);
                // These two packages get text/plain. The first of them receives the store-link
                // resource as its text while the referral text goes to the clipboard; the other
                // receives the referral text.
                if (chosenResolver.activityInfo.packageName.equals("com.facebook.katana") || chosenResolver.activityInfo.packageName.equals("com.instagram.android")) {
                    shareIntent.setType("text/plain");
                    if (chosenResolver.activityInfo.packageName.equals("com.facebook.katana")) {
                        // Facebook ignores prefilled text, so the referral text goes to the clipboard instead
                        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getText(R.string.erixaplaystorelinkplain).toString());
                        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Erixa Referral - Get " + pointsPerReferral + " Points Free", referralText);
                        clipboard.setPrimaryClip(clipData);
                        Toast.makeText(context, "Referral Text Copied.. Click Paste once Facebook is opened..", Toast.LENGTH_LONG).show();
                        Toast.makeText(context, "Opening Facebook.. Click Paste once Opened..", Toast.LENGTH_LONG).show();
                    }
                    else {
                        shareIntent.putExtra(Intent.EXTRA_TEXT, referralText);
                    }
                }
                else if(chosenResolver.activityInfo.packageName.equals("com.whatsapp")){
                    // This URI names this provider, and openAssetFile serves its last path segment
                    // from assets. The read grant lets the receiving app open it.
                    Uri imageUri = Uri.parse("content://com.teldetra.erixa/erixareferralpromoimg.jpg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                else if(chosenResolver.activityInfo.packageName.equals("com.android.mms")){
                    // For this package, tab characters are removed from the text.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, referralText.replaceAll("\t",""));
                }
                // Targets the chosen package directly, so the system chooser is not shown a second
                // time.
                shareIntent.setPackage(chosenResolver.activityInfo.packageName);
                context.startActivity(shareIntent);
                if(!chosenResolver.activityInfo.packageName.equals("com.facebook.katana")){
                    Toast.makeText(context, "Opening.. Please Wait..", Toast.LENGTH_LONG).show();
                }
                logSelectContent("id_action_sharerefcode", "name_action_sharerefcode", contentType, context);
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    // Moves the preferred sharing apps towards the top of the list.
    public static void sortShareApps(final List<ResolveInfo> resolveInfos) {
        // Remembers the list entry for each preferred package. If a package has several
        // activities, the last one in the list is kept.
        ResolveInfo whatsApp = null;
        ResolveInfo facebook = null;
        ResolveInfo talk = null;
        ResolveInfo gmail = null;
        ResolveInfo mms = null;
        ResolveInfo insta = null;
        for (int i = 0; i < resolveInfos.size(); i++) {
            final String packageName = resolveInfos.get(i).activityInfo.packageName;
            if (packageName.equals("com.whatsapp")) {
                whatsApp = resolveInfos.get(i);
            } else if (packageName.equals("com.facebook.katana")) {
                facebook = resolveInfos.get(i);
            } else if (packageName.equals("com.google.android.talk")) {
                talk = resolveInfos.get(i);
            } else if (packageName.equals("com.google.android.gm")) {
                gmail = resolveInfos.get(i);
            }
            else if (packageName.equals("com.android.mms")) {
                mms = resolveInfos.get(i);
            }
            else if (packageName.equals("com.instagram.android")) {
                insta = resolveInfos.get(i);
            }
        }

        // Each swap moves one preferred app to a fixed slot from 1 to 6, leaving slot 0 as it was.
        // indexOf is evaluated at each call, after earlier swaps. Example: with mms at 4 and
        // whatsApp at 1, the first swap puts mms at 1 and whatsApp at 4, and the second swap then
        // moves whatsApp from 4 to 2.
        swapShareApps(resolveInfos, 1, resolveInfos.indexOf(mms));
        swapShareApps(resolveInfos, 2, resolveInfos.indexOf(whatsApp));
        swapShareApps(resolveInfos, 3, resolveInfos.indexOf(facebook));
        swapShareApps(resolveInfos, 4, resolveInfos.indexOf(insta));
        swapShareApps(resolveInfos, 5, resolveInfos.indexOf(talk));
        swapShareApps(resolveInfos, 6, resolveInfos.indexOf(gmail));

    }

    /**
     * Exchanges two entries. It skips the swap when the app wasn't found (pos2 is -1) or when the
     * list is too short to have slot pos1. Equal positions leave the list unchanged.
     */
    public static void swapShareApps(final List<ResolveInfo> resolveInfos, int pos1, int pos2) {
        final ResolveInfo ri;
        if (pos2 != -1 && pos1 < resolveInfos.size()) {
            ri = resolveInfos.get(pos1);
            resolveInfos.set(pos1, resolveInfos.get(pos2));
            resolveInfos.set(pos2, ri);
        }
    }

    /**
     * Starts from a random UUID and replaces it with the secure ANDROID_ID setting when that is
     * non-empty. The result is therefore never null, and buildReferralCode can use it directly.
     */
    public static String generateUuid(Context context){

        String uuid = UUID.randomUUID().toString();

        try {
            String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(android_id != null && !android_id.isEmpty()){
                uuid = android_id;
            }
        }catch(Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Error in UniqueGen : " + e.toString(), Toast.LENGTH_SHORT).show();
        }

        return uuid;

    }

    // Takes the first six digits of the id, padding with zeros when there are fewer.
    public static String buildReferralCode(String uuId){

        // Keeps only the digits. For example, "a1b2c3" becomes "123", and an id with no digits
        // becomes "".
        String fullReferralNumber = uuId.replaceAll("[^\\d]", "");

        String referralCode = "";
        // More than five digits means at least six, so the first six are taken: "9f8e7d6c5b4a3"
        // gives "987654". Otherwise the digits are padded with zeros, so "123" gives "123000" and
        // "" gives "000000".
        if(fullReferralNumber.length() > 5){
            referralCode = fullReferralNumber.substring(0,6);
        }
        else{
            referralCode = fullReferralNumber.substring(0,fullReferralNumber.length());
            int diff = 6 - fullReferralNumber.length();
            for(int i=0;i<diff;i++){
                referralCode += "0";
            }
        }

        return referralCode;

    }

    /**
     * Long toast centred on screen, used for all user-facing results of the server calls.
     */
    public static void showToast(Context context, String text){
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Adds ptsEarned to the stored balance and returns the new total. It creates the table and
     * seeds it with initialPoints when empty, and returns 0 on any failure, which every caller
     * treats as an award that failed.
     */
    public static int updatePoints(Context context, int ptsEarned){
        try {
            pointsDb = context.openOrCreateDatabase(pointsDbName, Context.MODE_PRIVATE, null);
            // The balance is stored as text and parsed back with Integer.parseInt. A non-numeric
            // stored value makes parsing throw, which lands in the catch and returns 0.
            pointsDb.execSQL("CREATE TABLE IF NOT EXISTS " + pointsTable +
                    "(" + pointsColumn + " VARCHAR);");

            Cursor resultSet = pointsDb.rawQuery("SELECT * FROM " + pointsTable, null);
            if (resultSet.getCount() == 0) {
                pointsDb.execSQL("INSERT INTO " + pointsTable + " VALUES('"+ initialPoints +"');");
                points = initialPoints;
            }
            else{
                if (resultSet.moveToNext()){
                    points = Integer.parseInt(resultSet.getString(0));
                }
            }
            resultSet.close();

            // Example: an empty table seeds 100, then an award of 100 writes and returns 200. A
            // stored "250" plus 300 returns 550.
            points += ptsEarned;
            pointsDb.execSQL("UPDATE " + pointsTable + " SET " +
                    pointsColumn + "='" + points + "'");
            return points;

        }catch(Exception e){
            e.printStackTrace();
            Toast.makeText(context, "Error in Updating Points Generic : " + e.toString(), Toast.LENGTH_SHORT).show();
        }
        return 0;
    }

    /**
     * Does no setup. All referral state is static and set up through setDependencies and
     * setupReferralDb.
     */
    @Override
    public boolean onCreate(){
        return false;
    }

    @Override
    public AssetFileDescriptor openAssetFile
            (Uri uri, String mode)
            throws FileNotFoundException {

        AssetManager am = getContext().getAssets();
        AssetFileDescriptor afd = null;

        String path = uri.getLastPathSegment();
        if (path == null)
            throw new FileNotFoundException();
        try {
            // An IOException is only printed, so the method then returns null rather than
            // throwing.
            afd = am.openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return afd;
    }

    /**
     * The provider offers no data table: query and getType return null, insert returns null, and
     * delete and update report zero rows.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
