// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper.CropImageView), which is not served; holds only its option enum.
package com.theartofdev.edmodo.cropper;

/** Options of the crop view; the stand-in crops without a view, so they have no effect. */
public final class CropImageView {
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
