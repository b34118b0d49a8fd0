/*
 * Shows a plain alert dialog on the main activity's UI thread, picking the dialog style from the
 * numeric code given to the constructor. Both helpers set the shared MainActivity flag
 * ActivityWillBeShown before posting the work, so the flag is set even before the dialog appears.
 */
package com.pelrorix.engine.android;

import android.app.AlertDialog;
import android.app.DialogFragment;

public class DialogTemplate extends DialogFragment{
	
	public DialogTemplate(int what, final String title, final String message){
		
		// Code 1 builds a cancellable dialog through the builder, code 2 creates one that closes
		// on an outside touch, and any other code shows nothing.
		switch(what) {
			case 1: 
				InfoDialog(title,message);
				break;
			case 2: 
				DialogOut(title,message);
				break;
			default: 
				break;
		}
	}

	private void DialogOut(final String title, final String message) {
		MainActivity._Instance.ActivityWillBeShown=true;
		MainActivity._Instance.runOnUiThread(new Runnable() {
			// Runs later on the UI thread; title and message are final so the anonymous Runnable
			// can capture them.
			public void run() {		
				AlertDialog OutDialog = new AlertDialog.Builder(MainActivity._Instance) .create();
				
				OutDialog.setTitle(title);
		    	OutDialog.setMessage(message);
		    	OutDialog.setCanceledOnTouchOutside(true);
		    	OutDialog.show();
			}
		});
	}
	
	private void InfoDialog(final String title, final String message) {
		MainActivity._Instance.ActivityWillBeShown=true;
		MainActivity._Instance.runOnUiThread(new Runnable() {
				public void run() {		
					AlertDialog.Builder InfoDialog = new AlertDialog.Builder(MainActivity._Instance);
		
					InfoDialog.setCancelable(true);
			    	InfoDialog.setTitle(title);
			        InfoDialog.setMessage(message);
			     	InfoDialog.show();  
				}
			});
	}
}
