/*
 * Shows a full-screen agreement dialog over an activity. The decline button finishes the activity,
 * and the accept button dismisses the dialog so the caller's dismiss listener runs. Four text
 * links open policy pages in whatever app handles ACTION_VIEW for the link.
 */
package com.welvatix.Common;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

public class LicenseDialog {
	/**
	 * startActivity throws ActivityNotFoundException if no installed app can open the URL, and
	 * nothing here catches it.
	 */
	static void Openurl(String url,Activity activity) {
        Uri uri = Uri.parse(url);
        activity.startActivity(new Intent("android.intent.action.VIEW", uri));
    }

	public static void show(final Activity activity,  DialogInterface.OnDismissListener listener) {
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		// The dialog is not cancelable, so Back and outside taps do nothing and only the two
		// buttons leave it.
		dialog.setCancelable(false);
		dialog.setContentView(com.welvatix.Common.WebViewResID.LicenseDialogLayout);
		TextView exit = (TextView) dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialogNoBtn);
		TextView Agree = (TextView) dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialogYesBtn);
		// The font is loaded from assets on every show and applied to the title and both buttons;
		// createFromAsset throws if the file is missing.
		Typeface type = Typeface.createFromAsset(activity.getAssets(), "fonts/Ex_GameFont.ttf");
		TextView title = (TextView)dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialogTitle);
		title.setTypeface(type);
		exit.setTypeface(type);
		exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining closes the whole activity; dismiss is not called here.
				activity.finish();
			}
		});
		Agree.setTypeface(type);
		Agree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		// The caller's listener continues the flow after acceptance, and the accept button holds
		// the only dismiss call in this method.
		dialog.setOnDismissListener(listener);
		dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialoglicense).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Openurl("https://terms.example/contract.shtml",activity);
			}
		});
		dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialogprivacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Openurl("https://terms.example/privacy_guide.shtml?ADTAG=gamepcbottom",activity);
			}
		});
		dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialogchildText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Openurl("https://terms.example/privacy_guide_children.shtml?ADTAG=gamepcbottom",activity);

			}
		});
		dialog.findViewById(com.welvatix.Common.WebViewResID.LicenseDialogSDKText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                Openurl("https://terms.example/privacy_SDK.html",activity);
			}
		});
        dialog.show();
    }
}
