/*
 * Compound view that inflates a layout holding an image and a progress bar. It then either loads a
 * remote image through MyImageLoader or shows a placeholder picked by an int type. The public
 * showImage(ParseFile) sends the file's URL, or an empty string for null, to the private String
 * overload. That overload remembers the last URL in mImageUrl and skips repeats. In edit mode init
 * is skipped, so the child views stay null, which is why the setImage passthroughs check for null.
 */
package com.belrilix.biddrivers.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.util.MyImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseFile;

/**
 * Square tile that overlays a progress bar on an image and shows either a remote picture or a
 * placeholder chosen by type.
 */
public class MySquareImageView extends RelativeLayout {

    Context mContext;

    ImageView square_avatar;
    ProgressBar pb_loading;

    /**
     * Starts null, so the first call is never skipped, even with an empty string, because
     * equals(null) is false.
     */
    String mImageUrl = null;

    public MySquareImageView(Context context) {
        super(context);
        // Skipping inflation in the layout editor leaves square_avatar and pb_loading null.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MySquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public MySquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly to this view, so the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.layout_square_imageview, this);

        square_avatar = (ImageView) findViewById(R.id.square_avatar);
        pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
        // The bar stays hidden until the loader reports that a load has started.
        pb_loading.setVisibility(INVISIBLE);
    }

    /**
     * A null file becomes an empty URL, which selects the placeholder branch for type instead of a
     * load.
     */
    public void showImage(ParseFile parseFile, final int type) {
        if (parseFile != null)
            // load input url
            showImage(parseFile.getUrl(), type);
        else
        // set to default
        {
            showImage("", type);
        }
    }

    private void showImage(String imageUrl, final int type) {
        // Repeating the current URL does nothing, so rebinding the same file does not reload it.
        // Two empty calls in a row also return here, so the second type is not applied.
        if (imageUrl == null
                || imageUrl.equals(mImageUrl)) {
            return;
        }

        // It is stored before loading starts, so a second call with the same URL while the first
        // is still loading also returns early.
        mImageUrl = imageUrl;

        if (!TextUtils.isEmpty(mImageUrl)) {
            // The bar is shown on start and hidden on failure, completion and cancellation alike.
            MyImageLoader.showImage(square_avatar, mImageUrl, type, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // show the progressbar
                    pb_loading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // hide progressbar
                    pb_loading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // hide progressbar
                    pb_loading.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // hide progressbar
                    pb_loading.setVisibility(View.GONE);
                }
            });
        } else {
            MyImageLoader.cancel(square_avatar);

            // GONE here and in the listener, unlike INVISIBLE in init, so the bar no longer takes
            // layout space.
            pb_loading.setVisibility(View.GONE);

            // Types 2 to 5 pick their own placeholders; any other value uses the user placeholder.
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
            // For example, type 3 sets btn_camera_square, while type 0 or 1 keeps btn_user_square.
            square_avatar.setImageResource(imgId);
        }
    }

    /**
     * These setters do not touch mImageUrl, so a later showImage with the URL last shown still
     * returns early and does not replace the image set here.
     */
    public void setImageDrawable(Drawable drawable) {
        if (square_avatar != null) {
            square_avatar.setImageDrawable(drawable);
        }
    }

    public void setImageResource(int resId) {
        if (square_avatar != null) {
            square_avatar.setImageResource(resId);
        }
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (square_avatar != null) {
            square_avatar.setImageBitmap(bitmap);
        }
    }
}
