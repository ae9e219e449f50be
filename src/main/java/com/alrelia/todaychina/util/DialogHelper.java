/*
 * Shows a two-button confirmation dialog straight away. The overload that takes resource ids looks
 * up each string through the context and then calls the overload that takes text.
 */
package com.alrelia.todaychina.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

	public static void Confirm(Context context, CharSequence title, CharSequence message, CharSequence okText,
			DialogInterface.OnClickListener ok, CharSequence cancelText, DialogInterface.OnClickListener cancel) {
		// Android closes the dialog after either button is pressed, even when that button's
		// listener is null.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, ok).setNegativeButton(cancelText, cancel).show();
	}

	public static void Confirm(Context context, int titleId, int messageId, int okTextId,
			DialogInterface.OnClickListener ok, int cancelTextId, DialogInterface.OnClickListener cancel) {
		// Each id must name a string resource, or getText throws Resources.NotFoundException.
		Confirm(context, context.getText(titleId), context.getText(messageId), context.getText(okTextId), ok,
				context.getText(cancelTextId), cancel);
	}
}
