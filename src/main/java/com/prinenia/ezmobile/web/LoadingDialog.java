/*
 * Provides an animated spinner dialog that the web client and the URL loader use as a loading
 * indicator. Both constructors build the same view: an ImageView whose animation-list drawable is
 * started at once and sized to wrap its content. The dialog starts non-cancelable, and
 * FLAG_NOT_TOUCH_MODAL lets touches outside its window reach the windows behind it.
 */
package com.prinenia.ezmobile.web;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.prinenia.ibene.R;

public class LoadingDialog extends Dialog 
{
	private ImageView spinner;
	
	public LoadingDialog(Context context) 
	{
		super(context, R.style.NewDialog);

		spinner = new ImageView(context);
		// The cast below requires this drawable to be an animation list.
		spinner.setImageResource(R.drawable.animation_list_loding);
		((AnimationDrawable) spinner.getDrawable()).start();
		
		setContentView(spinner, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setCancelable(false);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	}
	
	/**
	 * Same setup plus a cancel listener, which fires from the back key only after the caller makes
	 * the dialog cancelable, or when cancel() is called.
	 */
	public LoadingDialog(Context context, OnCancelListener cancelListener) 
	{
		super(context, R.style.NewDialog);

		spinner = new ImageView(context);
		spinner.setImageResource(R.drawable.animation_list_loding);
		((AnimationDrawable) spinner.getDrawable()).start();
		
		setContentView(spinner, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setOnCancelListener(cancelListener);
		setCancelable(false);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
	}
}
