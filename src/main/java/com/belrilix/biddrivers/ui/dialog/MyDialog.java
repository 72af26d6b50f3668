/*
 * Dialog base that drops the title bar, makes the window background transparent and stretches it
 * to full width. It starts non-cancelable, and the setCancelable override keeps back-button cancel
 * and outside-touch cancel in step.
 */
package com.belrilix.biddrivers.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;

public class MyDialog extends Dialog
{
	public MyDialog(Context context, int theme)
	{
		super(context, theme);
		init(context);
	}

	public MyDialog(Context context)
	{
		super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
		init(context);
	}

	private void init(Context context)
	{
		// A window feature must be requested before any content is set, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        getWindow().setAttributes(lp);

        setCancelable(false);
	}
	@Override
	public void setCancelable(boolean flag)
	{
    	setCanceledOnTouchOutside(flag);
		super.setCancelable(flag);
	}
}
