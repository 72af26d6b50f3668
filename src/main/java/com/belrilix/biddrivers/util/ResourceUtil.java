package com.belrilix.biddrivers.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.belrilix.biddrivers.BidDriversApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Working photo files in the app's external files folder (internal files folder when there is no
 * external storage), and decoding/saving of picked images.
 */
public class ResourceUtil {

    private static String getFilePath(String name) {
        Context ctx = BidDriversApp.getContext();
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) {
            dir = ctx.getFilesDir();
        }
        return new File(dir, name).getAbsolutePath();
    }

    public static String getAvatarFilePath() {
        return getFilePath("avatar.jpg");
    }

    public static String getTruckPhotoFilePath() {
        return getFilePath("truck_photo.jpg");
    }

    public static String getDriverLicenseFilePath() {
        return getFilePath("driver_license.jpg");
    }

    public static String getProofInsuranceFilePath() {
        return getFilePath("proof_insurance.jpg");
    }

    /**
     * Decodes the image so that neither side exceeds maxSize; null if it is not an image.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxSize) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        InputStream in = context.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(in, null, opts);
        in.close();

        int scale = 1;
        while (opts.outWidth / (scale * 2) >= maxSize && opts.outHeight / (scale * 2) >= maxSize) {
            scale *= 2;
        }

        opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        in = context.getContentResolver().openInputStream(uri);
        Bitmap bm = BitmapFactory.decodeStream(in, null, opts);
        in.close();
        if (bm == null) {
            return null;
        }

        return BitmapUtils.ScaleDownToSize(bm, maxSize);
    }

    /**
     * Writes the bitmap to path; errors are only printed.
     */
    public static void saveBitmapToSdcard(Bitmap bitmap, String path) {
        BitmapUtils.SaveToBitmap(bitmap, path);
    }
}
