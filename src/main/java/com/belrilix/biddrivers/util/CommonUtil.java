package com.belrilix.biddrivers.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrilix.biddrivers.BidDriversApp;

import java.util.ArrayList;

/**
 * Small helpers: e-mail check, charge and platform fee, rounding, marker text, keyboard, call and mail.
 */
public class CommonUtil {

    /**
     * Share of the bid price the platform adds on top as its fee.
     */
    public static final double APPLICATION_FEE_RATE = 0.10;

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * What the client pays for a bid price: the price plus the platform fee, in dollars.
     */
    public static double GetChargeAmount(double price) {
        return D2D(price + GetApplicationFee(price) / 100.0);
    }

    /**
     * The platform fee on a bid price, in whole cents (the part of GetChargeAmount that is the fee).
     */
    public static int GetApplicationFee(double amount) {
        return (int) Math.round(amount * APPLICATION_FEE_RATE * 100);
    }

    /**
     * Rounds to 2 decimals.
     */
    public static double D2D(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /**
     * Copy of the drawable with the text drawn in its centre.
     */
    public static Bitmap writeOnDrawable(int drawableId, String text) {
        Bitmap bm = BitmapFactory.decodeResource(BidDriversApp.getContext().getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(bm.getHeight() / 3f);

        Canvas canvas = new Canvas(bm);
        float y = bm.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2;
        canvas.drawText(text, bm.getWidth() / 2f, y, paint);
        return bm;
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void CallPhone(Context context, String number) {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
        context.startActivity(intent);
    }

    /**
     * Opens a mail app chooser; attachment may be null.
     */
    public static void SendEmail(Context context, ArrayList<String> to, String subject, String body, Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to.toArray(new String[to.size()]));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
        }
        context.startActivity(Intent.createChooser(intent, null));
    }
}
