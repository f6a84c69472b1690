/*
 * Wraps a title-less, non-cancelable dialog built from layout_dialog_progress with one message
 * text view; construct it, optionally set the message, then call show and later dismiss.
 */
package com.bravonor.anickd.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.bravonor.anickd.R;

public class AlertProgress {
	private Context context = null;
	private Dialog dialog = null;
	private TextView txt_Message = null;
	
	public AlertProgress(Context context) {
		this.context = context;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.layout_dialog_progress);
		// Back-press cannot close the dialog, so callers must call dismiss to remove it.
		dialog.setCancelable(false);

		txt_Message = dialog.findViewById(R.id.txt_message);
	}
	
	public void setMessage(CharSequence message) {
		txt_Message.setText(message);
	}
	
	public void show() {
		dialog.show();
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
}
