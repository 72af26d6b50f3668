/*
 * Activity shown as a dialog that displays one photo. Callers set the static photoFile and type
 * before starting it. onCreate reads them, shows a placeholder chosen by type, then passes the
 * file's URL to MyImageLoader, whose callbacks show and hide the inherited progress dialog.
 * Tapping the image, the close button or outside the window finishes it.
 */
package com.belrilix.biddrivers.ui.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.activity.BaseActivity;
import com.belrilix.biddrivers.util.MyImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseFile;

public class PhotoDialog extends BaseActivity
{
	/**
	 * Set to the running instance in onCreate so other code can reach it.
	 */
	public static PhotoDialog instance = null;
	public static ParseFile photoFile;
	public static int type;

	ImageView btn_close;
	ImageView img_view;

	String mImageUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.dialog_photo);
		setFinishOnTouchOutside(true);

		btn_close = (ImageView) findViewById(R.id.btn_close);
		img_view = (ImageView) findViewById(R.id.img_view);

		// Placeholder image until the photo is loaded
		if(type == 2)
			img_view.setImageResource(R.drawable.btn_license_square);
		else if(type == 5)
			img_view.setImageResource(R.drawable.btn_insurance_square);
		else if(type == 4)
			img_view.setImageResource(R.drawable.btn_camera_square);

		showImage(photoFile, type);

		img_view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhotoDialog.this.finish();
			}
		});

		btn_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PhotoDialog.this.finish();
			}
		});
	}

	/**
	 * A null file becomes an empty path. The private overload records that path and loads nothing,
	 * so the placeholder stays.
	 */
	public void showImage(ParseFile file, int type)
	{
		if(file != null)
			showImage(file.getUrl(), type);
		else
			showImage("", type);
	}

	private void showImage(String path, int type)
	{
		// Null paths and repeats of the last path return early, so a second call with the same URL
		// does not reload. The path is stored before the empty check, so a later empty path is
		// also skipped as a repeat.
		if (path == null || path.equals(mImageUrl))
			return;
		mImageUrl = path;

		if(TextUtils.isEmpty(mImageUrl))
			return;
		MyImageLoader.showImage(img_view, mImageUrl, type, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				PhotoDialog.this. dlg_progress.show();
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				PhotoDialog.this. dlg_progress.hide();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				PhotoDialog.this. dlg_progress.hide();
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				PhotoDialog.this. dlg_progress.hide();
			}
		});
	}

	@Override
	protected void onPause()
	{
		// Runs on every pause and sets the in_right/out_right transition before the base pause
		// handling.
		overridePendingTransition(R.anim.in_right, R.anim.out_right);
		super.onPause();
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
