/*
 * Asks the user whether to continue past a WebView SSL error. The OK button calls proceed on the
 * given handler and the Cancel button calls cancel, with button and message texts taken from
 * string resources. The constructor builds the dialog only when both handler and context are
 * non-null, and show() displays it.
 */
package com.prinenia.ezmobile.web;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.SslErrorHandler;

import android.app.AlertDialog;

import com.prinenia.ibene.R;

public class SslWarningDialog
{
	private SslErrorHandler handler = null;
	private AlertDialog dialog = null;

	public SslWarningDialog(SslErrorHandler handler, Context context)
	{
		if(handler != null && context != null) {
			this.handler = handler;
			AlertDialog.Builder builder =
					new AlertDialog.Builder(context);

			builder.setMessage(context.getResources().getString(R.string.ssl_warning_desc));
			builder.setPositiveButton(context.getResources().getString(R.string.common_alert_btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SslWarningDialog.this.handler.proceed();
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.common_alert_btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SslWarningDialog.this.handler.cancel();
				}
			});

			dialog = builder.create();
		}
	}

	public void show()
	{
		dialog.show();
	}
}
