/*
 * Base activity that relays Android lifecycle callbacks to GCloudAppLifecycle, but only after a
 * subclass has called InitApollo. Until then, each override just calls the superclass. InitApollo
 * registers two observers by class name, dispatches onCreate and sets the bEnableApolloInit flag
 * that each later relay checks. Activity results also go to INTLSDK and CTIPayNewAPI whether or
 * not InitApollo has run.
 */
package com.welvatix.Common;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.fenvitix.api.INTLSDK;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.welvatix.Utils.LogWriter;
import com.calteza.module_launcher.BaseActivity;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;

public class ApolloPlayerActivityEx extends BaseActivity {
	private final static String tag = "ApolloPlayerActivityEx";
	
	private Object info;

	/**
	 * Stays false until InitApollo finishes and gates each GCloudAppLifecycle forward below, so
	 * callbacks that arrive before initialisation are not relayed.
	 */
	protected boolean bEnableApolloInit = false;
	
	protected ApolloPlayerActivityEx() {
		
	}

	/**
	 * Does not call InitApollo. A subclass must call it itself with the same Bundle, or no
	 * lifecycle events reach GCloudAppLifecycle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	protected void InitApollo(Bundle savedInstanceState) {
		// Both observers are registered before the onCreate dispatch below, so they are in place
		// when it is sent.
		GCloudAppLifecycle.Instance.addObserverByName("com.gcloud.nettool.plugin.NetToolAppLifecycleListener");
		GCloudAppLifecycle.Instance.addObserverByName("com.tsf4g.apollo.ApolloAppLifecycleListener");
		GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
		LogWriter.writeLog("Apollo Initialize");
		bEnableApolloInit = true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(bEnableApolloInit)
			GCloudAppLifecycle.Instance.onRestart();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogWriter.writeLog("onConfigurationChanged");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		LogWriter.writeLog("onSaveInstanceState");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded unconditionally, even before InitApollo, unlike the lifecycle relay below.
		INTLSDK.onActivityResult(requestCode, resultCode, data);
		CTIPayNewAPI.singleton().onActivityResult(requestCode, resultCode, data);
		if(bEnableApolloInit) 
			GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
	}
}
