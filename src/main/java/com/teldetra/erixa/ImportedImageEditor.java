/*
 * Shows the picture whose Uri arrives in the importedImgUri extra. onCreate decodes the content
 * stream into a bitmap for the imported_image view. Any failure, including a missing extra or an
 * unreadable stream, ends in a short toast and not a crash.
 */
package com.teldetra.erixa;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.InputStream;

public class ImportedImageEditor extends AppCompatActivity
{
    ImageView importedImage=null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so the layout inflated next picks it up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imported_image_editor);

        importedImage=findViewById(R.id.imported_image);

        try
        {
            Uri importedImgUri=getIntent().getParcelableExtra("importedImgUri");
            InputStream imageIn=getContentResolver().openInputStream(importedImgUri);
            try
            {
                // decodeStream returns null for data it cannot parse, so the view then shows
                // nothing and no toast appears.
                Bitmap importedBitmap=BitmapFactory.decodeStream(imageIn);
                importedImage.setImageBitmap(importedBitmap);
            }finally
            {
                imageIn.close();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this,"Error in Loading Imported Image : "+e.toString(),Toast.LENGTH_SHORT).show();
        }
    }
}
