/*
 * Static helpers that build and immediately show an AlertDialog with a title, a message and one OK
 * button. The button's listener is null, so OK only dismisses the dialog. The int overload of
 * showError looks up the string resource and delegates to the String overload.
 */
package com.quavivia.manager.util;

import android.app.AlertDialog;
import android.content.Context;

import com.quavivia.manager.R;

public class DialogHelper {

	private DialogHelper() {}
	
	public static void showError(Context ctx, String message) {
		new AlertDialog.Builder(ctx)
			.setTitle(R.string.error_title)
			.setMessage(message)
			.setPositiveButton(R.string.dialog_btn_ok, null)
			.show();
	}

	public static void showError(Context ctx, int messageResource) {
		showError(ctx, ctx.getString(messageResource));
	}

	public static void showAlert(Context ctx, int headerRes, int messageRes) {
        new AlertDialog.Builder(ctx)
                .setTitle(headerRes)
                .setMessage(messageRes)
                .setPositiveButton(R.string.dialog_btn_ok, null)
                .show();
	}
	
}
