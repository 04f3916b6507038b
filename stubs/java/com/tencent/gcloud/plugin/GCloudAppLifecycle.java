// Stand-in for the GCloud engine's app lifecycle hub: it keeps the observer names it is given and
// records each lifecycle call it receives, in order, in events.
package com.tencent.gcloud.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GCloudAppLifecycle {
    public static final GCloudAppLifecycle Instance = new GCloudAppLifecycle();

    public final List<String> observers = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();

    public void addObserverByName(String name) {
        observers.add(name);
    }

    public void onCreate(Context context) {
        events.add("onCreate");
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        events.add("onCreate");
    }

    public void onNewIntent(Intent intent) {
        events.add("onNewIntent");
    }

    public void onStart() {
        events.add("onStart");
    }

    public void onRestart() {
        events.add("onRestart");
    }

    public void onResume() {
        events.add("onResume");
    }

    public void onPause() {
        events.add("onPause");
    }

    public void onStop() {
        events.add("onStop");
    }

    public void onDestroy() {
        events.add("onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        events.add("onActivityResult");
    }
}
