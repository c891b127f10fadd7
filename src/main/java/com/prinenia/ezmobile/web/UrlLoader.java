/*
 * Runs a queue of LoadItem steps on a background AsyncTask while a loading spinner is shown,
 * collecting results in one shared urls list. Each pending item's processItem runs off the main
 * thread, and the item then moves to doneItems. Afterwards, on the main thread, every done item
 * gets onItemDone in order, the listener gets the final list, and the spinner hides. An item
 * returning false, or the user cancelling the spinner, cancels the task, which then clears both
 * queues instead of running the done callbacks.
 */
package com.prinenia.ezmobile.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"ConstantConditions", "unchecked"})
public class UrlLoader
{
	private final String 			tag 			= UrlLoader.class.getSimpleName();
	
	private LoadingDialog 			loadingDialog;
	private Context 				context;

	private LoadListener 			listener 		= null;

	private List<LoadItem> 			pendingItems 	= new ArrayList<>();
	private List<LoadItem> 			doneItems 		= new ArrayList<>();
	private List<String> 			urls 			= new ArrayList<>();

	private LoadTask 				loadTask 		= null;


	public UrlLoader(Context context)
	{
		this.context = context;
		// There is a single task instance, and an AsyncTask runs only once, so one UrlLoader
		// drives one load.
		loadTask = new LoadTask();
		
		initDialog();
	}

	public class LoadTask extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected Integer doInBackground(Integer... params) 
		{
			// Items are taken from the head and moved to doneItems even when null or when
			// processItem throws, until the task is cancelled.
			while(pendingItems.size() > 0 && !isCancelled())
			{
				LoadItem item = pendingItems.get(0);
				if (item != null) {
					try {
						boolean isContinue = item.processItem(urls, loadingDialog);
						if(!isContinue) {
							// Cancelling here stops the loop once this item has moved. onCancelled
							// then runs in place of onPostExecute, so no onItemDone calls are
							// delivered.
							loadTask.cancel(true);
						}
					} catch (Exception e) {
						Log.e("CHECK", "onStart >> ", e);
					}
				}

				doneItems.add(item);
				pendingItems.remove(0);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			
			
			while(doneItems.size() > 0)
			{
				LoadItem item = doneItems.get(0);
				if(item != null) {
					item.onItemDone(urls);
				}
				doneItems.remove(0);
			}

			if(listener != null)
				listener.onLoadFinished(urls);

			hideLoading();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			pendingItems.clear();
			doneItems.clear();

			hideLoading();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoading();
		}
	}

	public interface LoadItem
	{
		boolean processItem(List<String> urls, LoadingDialog dialog);
		void onItemDone(List<String> urls);
	}

	public interface LoadListener
	{
		void onLoadFinished(List<String> urls);
	}

	private void initDialog()
	{
		loadingDialog = new LoadingDialog(context, new DialogInterface.OnCancelListener(){
			@Override
                public void onCancel(DialogInterface dialog) {
					// Cancelling from the dialog stops the task between items.
					loadTask.cancel(true);
                }
		});
		loadingDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 로딩 다이얼로그 Hide
	 */
	public void hideLoading()
	{
		if(loadingDialog.isShowing()) {
			if(!((Activity)context).isFinishing()){
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * 로딩 다이얼로그 Show
	 */
	public void showLoading()
	{
		if(!loadingDialog.isShowing()) {
			try {
				loadingDialog.show();
			} catch (Exception e) {
				Log.e(tag, "showLoadingDialog >> ", e);
			}
		}
	}
}
