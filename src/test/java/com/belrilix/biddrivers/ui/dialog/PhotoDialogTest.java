/*
 * Opens a trucker's profile detail while the image loader is paused and taps the insurance
 * picture. The PhotoDialog activity must first show the insurance placeholder. Once loading
 * resumes, it must show the loaded 40 by 60 bitmap, and it must finish when the picture is tapped.
 */
package com.belrilix.biddrivers.ui.dialog;

import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.truckerWithPapers;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.activity.ADTruckerProfileDetailActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The full-size photo of a trucker's insurance, placeholder first, closed by a tap.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoDialogTest {

    @Test
    public void showsInsurancePhotoFullSizeAfterItsPlaceholderAndClosesOnTap() throws Exception {
        // The detail screen reads its user from this static field, so the field is set before the
        // activity is built.
        ADTruckerProfileDetailActivity.mUser = truckerWithPapers(newEmail("insured"));
        // ImageLoader is a shared singleton; it is resumed below so the photo can load.
        ImageLoader.getInstance().pause(); // a slow network: the photos have not come yet
        ADTruckerProfileDetailActivity detail = Robolectric.buildActivity(ADTruckerProfileDetailActivity.class).setup().get();
        detail.findViewById(R.id.img_insurance).performClick();
        PhotoDialog dialog = next(PhotoDialog.class);

        ImageView photo = dialog.findViewById(R.id.img_view);
        assertEquals(R.drawable.btn_insurance_square, shadowOf(photo.getDrawable()).getCreatedFromResId());
        ImageLoader.getInstance().resume();
        // Loading runs in the background, so the test polls until the drawable is no longer the
        // placeholder resource.
        waitFor(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.btn_insurance_square);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(60, shown.getHeight());

        // A tap on the photo is what closes the screen.
        photo.performClick();
        assertTrue(dialog.isFinishing());
    }
}
