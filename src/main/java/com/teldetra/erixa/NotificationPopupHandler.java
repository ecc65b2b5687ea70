/*
 * Shows notification popups centred over a parent view and fills in their pictures from the
 * network. Each popup kind is held in a static field that also works as a one-at-a-time guard: a
 * show call does nothing while its field is non-null, and only that popup's dispose button clears
 * it again. showText reveals text views only for non-empty values. A picture URL starts an
 * ImageLoaderTask on the shared thread pool, which downloads and decodes off the main thread and
 * sets the bitmap back on it. Any exception while a popup is built is reported as a toast.
 */
package com.teldetra.erixa;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;

public class NotificationPopupHandler
{
    /**
     * A code equal to this string picks the cool-pack layout; any other code, such as "1", picks
     * the new-style layout.
     */
    String coolPackCode="2";

    /**
     * Static, so the guard holds across handler instances and activities; the test base resets
     * both fields to null before each test.
     */
    public static PopupWindow stylePackPopup=null;
    public static PopupWindow genericPopup=null;

    public void showStylePackPopup(String catName,String catIcon,Context context,View parent,String code)
    {
        try
        {
            if(stylePackPopup==null)
            {
                // A null code throws here, and the catch below turns that into a toast.
                int popupLayout=code.equals(coolPackCode)?R.layout.popup_notification_coolpack:R.layout.popup_notification_newstyle;
                View stylePopView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(popupLayout,(ViewGroup)parent);
                stylePackPopup=new PopupWindow(stylePopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                stylePackPopup.showAtLocation(stylePopView, Gravity.CENTER,0,0);

                showText(stylePopView,R.id.notification_catname,catName);

                // A null or empty icon URL starts no download and leaves the icon view as the
                // layout defines it.
                if(catIcon!=null && catIcon.length()>0)
                {
                    // The task takes its two Object parameters in the order doInBackground reads
                    // them: index 0 is the URL and index 1 is the target view.
                    new ImageLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,catIcon,stylePopView.findViewById(R.id.notification_caticon));
                }

                Button disposeBut=stylePopView.findViewById(R.id.notification_disposebutton);
                disposeBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        stylePackPopup.dismiss();
                        // Clearing the field after the dismiss lets the next call build a new
                        // popup; without it every later call would do nothing.
                        stylePackPopup = null;
                    }
                });
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context,"Error in Generic Notification Style Pack Popup : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * context and link are final because the link's click listener captures them.
     */
    public void showGenericPopup(final Context context,View parent,String mainHead,String subHead,String img,String mainMsg,final String link,String tips)
    {
        try
        {
            if(genericPopup==null)
            {
                View genPopView=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_notification_genmsg,(ViewGroup)parent);
                genericPopup=new PopupWindow(genPopView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                genericPopup.showAtLocation(genPopView, Gravity.CENTER,0,0);

                showText(genPopView,R.id.notification_genmsg_mainhead,mainHead);
                showText(genPopView,R.id.notification_genmsg_subhead,subHead);
                showText(genPopView,R.id.notification_genmsg_mainmsg,mainMsg);
                showText(genPopView,R.id.notification_genmsg_tips,tips);

                // showText returns null for an empty or missing link, so only a given link becomes
                // clickable and underlined.
                TextView linkTxt=showText(genPopView,R.id.notification_genmsg_link,link);
                if(linkTxt!=null)
                {
                    linkTxt.setClickable(true);
                    // ORing in the underline flag keeps whatever paint flags the view already has.
                    linkTxt.setPaintFlags(linkTxt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                    linkTxt.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(link)));
                        }
                    });
                }

                // The image view is made visible here, because showText handles only TextViews. It
                // becomes visible before the download ends, so it stays empty if the fetch fails.
                if(img!=null && img.length()>0)
                {
                    ImageView imgView=genPopView.findViewById(R.id.notification_genmsg_img);
                    imgView.setVisibility(View.VISIBLE);
                    new ImageLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,img,imgView);
                }

                Button disposeBut=genPopView.findViewById(R.id.notification_genmsg_disposebutton);
                disposeBut.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        genericPopup.dismiss();
                        genericPopup = null;
                    }
                });
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context,"Error in Generic Notification Message Popup : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }

    //shows the text in its view only when given
    private TextView showText(View popView,int id,String text)
    {
        // Null and empty text both leave the view untouched at its layout visibility. For example,
        // a tips value that is not given leaves the tips view GONE, as the notification test
        // checks.
        if(text!=null && text.length()>0)
        {
            TextView textView=popView.findViewById(id);
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
            return textView;
        }
        return null;
    }

    //fetches the image of the given url into the given view
    public static class ImageLoaderTask extends AsyncTask<Object, Void, Bitmap>
    {
        /**
         * Set in doInBackground and read in onPostExecute; since an AsyncTask runs only once, each
         * task serves a single view.
         */
        ImageView imageView=null;

        @Override
        protected Bitmap doInBackground(Object... params)
        {
            // The view is taken before the download, so onPostExecute can reach it whether or not
            // the fetch succeeds.
            imageView=(ImageView) params[1];
            try
            {
                InputStream imageIn=new URL((String) params[0]).openStream();
                try
                {
                    // The decoder reads the network stream through a buffer. A reply it cannot
                    // parse yields null, which is handled the same way as a failed fetch.
                    return BitmapFactory.decodeStream(new BufferedInputStream(imageIn));
                }finally
                {
                    imageIn.close();
                }
            }catch(Exception e)
            {
                e.printStackTrace();
                // Any fetch or decode failure returns null, which onPostExecute treats as nothing
                // to show; no toast is raised.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            if(bitmap!=null)
            {
                // onPostExecute runs on the main thread, which is where the view may be changed.
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
