/*
 * Runnable that, when run, builds and shows an alert with the stored message and title, plus an OK
 * button that only dismisses it, on CSBaseActivity.instance.
 */
package com.cs;

import android.app.AlertDialog;

class AlertThread implements Runnable
{
	private String message;
	private String title;
	
    public AlertThread(String message, String title)
    {
    	this.message = message;
    	this.title = title;
    }
    
	public void run()
	{
		AlertDialog dlg = new AlertDialog.Builder(CSBaseActivity.instance) 
			.setMessage(message)
			.setTitle(title)
			.setNeutralButton(android.R.string.ok, null)
			.create();
		dlg.show();
	}
};
