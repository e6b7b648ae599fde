/*
 * Shows a message at the top of the screen as a snackbar attached to the given view, with white
 * text on red for errors and on green for success.
 */
package com.weltadex.sdk.util;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.androidadvance.topsnackbar.R;
import com.androidadvance.topsnackbar.TSnackbar;

public class ToastMessage {

	public static void showError(final View parentView,
									final String text)
	{
		
		// The third argument, 0, is passed straight to TSnackbar.make as the duration.
		final TSnackbar snackbar = TSnackbar.make(parentView, text, 0);  		
 		snackbar.setActionTextColor(Color.WHITE);   		
 		final View snackbarView = snackbar.getView();
 		snackbarView.setBackgroundColor(Color.parseColor("#CC0000"));   	
 		// The message view is found through the snackbar library's own text id, so its color can
 		// be set.
 		final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
 		textView.setTextColor(Color.WHITE);
 		snackbar.show(); 	 
 		
	}


	public static void showSuccess(final View parentView,
			final String text)
	{

		final TSnackbar snackbar = TSnackbar.make(parentView, text, 0);  		
		snackbar.setActionTextColor(Color.WHITE);   		
		final View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(Color.parseColor("#00CC00"));   	
		final TextView textView = snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show(); 	 

	}

}
