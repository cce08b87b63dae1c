package com.lanveria.customer.service.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows a picture of the chat over the whole screen (the first of the paths in "imagePaths");
 * a tap closes it.
 */
public class LanveriaImageBrowser extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(0xff000000);
        String[] paths = getIntent().getStringArrayExtra("imagePaths");
        if (paths != null && paths.length > 0) {
            image.setImageBitmap(BitmapFactory.decodeFile(paths[0]));
        }
        image.setOnClickListener(v -> finish());
        setContentView(image);
    }
}
