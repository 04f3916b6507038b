/*
 * Maps each license dialog element to a fixed resource id, so the dialog code never names R
 * directly.
 */
package com.welvatix.Common;

import com.welvatix.sgameGlobal.resources.R;

/**
 * Resource ids the license dialog looks up, taken from the app's fixed R class.
 */
public class WebViewResID {
	/**
	 * These are compile-time constants, so they change only when the R class they come from is
	 * rebuilt.
	 */
	public static final int LicenseDialogLayout = R.layout.license;
	public static final int LicenseDialogTitle = R.id.title;
	public static final int LicenseDialogYesBtn = R.id.yes;
	public static final int LicenseDialogNoBtn = R.id.no;
	public static final int LicenseDialoglicense = R.id.license;
	public static final int LicenseDialogprivacy = R.id.privacy;
	public static final int LicenseDialogchildText = R.id.childText;
	public static final int LicenseDialogSDKText = R.id.sdkText;
}
