/*
 * Shows a short or long Toast with the given text on the given context. Callers need a thread with
 * a Looper, normally the UI thread.
 */
package com.ralrilor.util;

import android.content.Context;
import android.widget.Toast;

public class ShowNotice {
	public static void showShortNotice(Context context,String info)
	{
	    Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
	}
	
	public static void showLongNotice(Context context,String info)
	{
	    Toast.makeText(context, info, Toast.LENGTH_LONG).show();
	}
}
