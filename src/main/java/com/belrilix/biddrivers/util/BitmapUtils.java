/*
 * Static helpers that save a bitmap as a PNG file and make scaled or cropped bitmaps. The methods
 * do not depend on each other. ScaleDownTo2PowerImage recycles its input when it gets back a new
 * bitmap, so callers must use only its return value.
 */
package com.belrilix.biddrivers.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static void SaveToBitmap(Bitmap bitmap, String strPath){
        // It deletes any existing file first; write errors are printed and swallowed, so the
        // caller gets no sign of failure.
        if(bitmap == null || TextUtils.isEmpty(strPath)) return;

        File saveFile = new File(strPath);
        if (saveFile.exists()) {
            saveFile.delete();
        }

        FileOutputStream fos = null;

        try {

            fos = new FileOutputStream(saveFile);

            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each loop finds the smallest power of two at least the side, then halves it. For example,
     * width 320 gives 512 and then 256, and width 256 gives 256 and then 128, so exact powers of
     * two are halved too.
     */
    public static Bitmap ScaleDownTo2PowerImage(Bitmap orgBmp){
        int srcWidth = orgBmp.getWidth();
        int srcHeight = orgBmp.getHeight();

        // get the power of 2 most close and small than the original size, example 320*80 to 256*64
        int size = 1;
        while(size < srcWidth){
            size *= 2;
        }

        if(size >= srcWidth){
            size /= 2;
        }

        int width = size;

        size = 1;
        while(size < srcHeight){
            size *= 2;
        }

        if(size >= srcHeight){
            size /= 2;
        }

        int height = size;

        Bitmap result = Bitmap.createScaledBitmap(orgBmp, width, height, true);

        // The original is recycled only when a distinct bitmap came back, so the returned bitmap
        // is never a recycled one.
        if(result != null && result != orgBmp){
            orgBmp.recycle();
        }

        if(result == null){
            result = orgBmp;
        }

        return result;
    }

    /**
     * The longer side is scaled to outputSize and the aspect ratio is kept: 800x400 with
     * outputSize 200 gives scale 0.25, so 200x100. Bitmaps already within outputSize come back
     * unchanged, and the input is not recycled.
     */
    public static Bitmap ScaleDownToSize(Bitmap orgBmp, int outputSize){
        Bitmap bmp = orgBmp;

        if(bmp.getWidth() > outputSize || bmp.getHeight() > outputSize) {
            float scale = 1.f;
            if(bmp.getWidth() > bmp.getHeight()){
                scale = outputSize / (float)(bmp.getWidth());
            }
            else{
                scale = outputSize / (float)(bmp.getHeight());
            }

            bmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale), (int)(bmp.getHeight() * scale), false);
        }

        return bmp;
    }

    public static Bitmap CropBitmap(Bitmap orginBitmap, int x, int y, int w,int h){
        return Bitmap.createBitmap(orginBitmap, x, y, w, h);
    }
}
