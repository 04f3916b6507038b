/*
 * Game activity that calls the inherited DelayStartUnit from its constructor, before onCreate
 * runs.
 */
package com.welvatix.Common;

import android.os.Bundle;

public class GameActivity extends SmobaEx {
	public GameActivity(){
		super.DelayStartUnit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
