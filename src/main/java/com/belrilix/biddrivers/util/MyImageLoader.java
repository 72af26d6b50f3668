/*
 * Shows a remote image in an ImageView through Universal Image Loader's shared instance. A type
 * code picks one placeholder drawable, and cancel() stops a pending display on a view.
 */
package com.belrilix.biddrivers.util;

import android.widget.ImageView;

import com.belrilix.biddrivers.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Loads remote pictures with Universal Image Loader, with a placeholder chosen by type
 * (1 or other = user, 2 = truck, 3 = camera, 4 = licence, 5 = insurance).
 */
public class MyImageLoader {

    public static void showImage(ImageView view, String url, int type, SimpleImageLoadingListener listener) {
        // The user picture is the default, so type 1 and any code other than 2 to 5 fall through
        // to it.
        int imgId = R.drawable.btn_user_square;
        switch (type) {
            case 2:
                imgId = R.drawable.btn_truck_square;
                break;
            case 3:
                imgId = R.drawable.btn_camera_square;
                break;
            case 4:
                imgId = R.drawable.btn_license_square;
                break;
            case 5:
                imgId = R.drawable.btn_insurance_square;
                break;
        }
        // The same drawable shows while loading, for an empty URL and on failure. Results are
        // cached in memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(imgId)
                .showImageForEmptyUri(imgId)
                .showImageOnFail(imgId)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The listener is passed straight to the loader.
        ImageLoader.getInstance().displayImage(url, view, options, listener);
    }

    public static void cancel(ImageView view) {
        // Stops the pending load for this view, for example before the view is reused for another
        // URL.
        ImageLoader.getInstance().cancelDisplayTask(view);
    }
}
