/*
 * Static facade between the host game and channel plug-ins. Each public call creates a sequence
 * id, builds an INTLBaseParams, and looks up or creates the channel plug-in by class name. It then
 * calls the plug-in and returns the sequence id at once; the host matches that id against the
 * seqId given to Observer.onResult. Plug-ins are cached in sPlugins for the life of the process,
 * logins get a main-thread timeout in sAuthTimeouts keyed by sequence id, and Auth keeps the last
 * login state. getActivity returns null until initialize runs.
 */
package com.fenvitix.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.api.auth.INTLAuthResult;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.auth.AuthInterface;
import com.fenvitix.core.battery.BatteryStatusReceiver;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.core.lifecycle.LifeCycleManager;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's entry: initialise with the game activity, ask for a channel's login, logout or
 * friend call (the plug-in com.fenvitix.auth.[Channel]Auth or com.fenvitix.friend.[Channel]Friend
 * is created by name, once per channel), and receive every plug-in result through the Observer.
 * The game activity forwards its onActivityResult here.
 */
public class INTLSDK {
    /** Receives every IT.onPluginRetCallback: observer id (INTLObserverID), result, sequence id. */
    public interface Observer {
        void onResult(int observerId, INTLResult result, String seqId);
    }

    /**
     * Adds nothing; it only exposes INTLConfig under INTLSDK.
     */
    public static class Config extends INTLConfig {
    }

    public static class Auth extends INTLAuth {
        /**
         * Only successful results change the stored state. A successful plug-in login that is an
         * INTLAuthPluginResult replaces sAuthResult with fromPlugin's conversion, and a successful
         * plug-in logout resets it to an empty INTLAuthResult. Failures, timeouts and other
         * observers leave it as is.
         */
        private static void track(int observerId, INTLResult result) {
            if (observerId == INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN && result.ret_code_ == 0 && result instanceof INTLAuthPluginResult) {
                sAuthResult = fromPlugin((INTLAuthPluginResult) result);
            } else if (observerId == INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN && result.ret_code_ == 0) {
                sAuthResult = new INTLAuthResult();
            }
        }
    }

    /**
     * Method ids carried in INTLBaseParams.method_id_ and echoed in results; friend() also uses
     * them to choose which plug-in call to make.
     */
    static final int LOGIN = 101, LOGOUT = 107, SHARE = 201, SEND_MESSAGE = 202, QUERY_FRIENDS = 203;
    /** Reported on observer 101 when a login has no answer within the plug-in's getAuthOverTime(). */
    public static final int RET_TIMEOUT = 5;

    private static Activity sActivity;
    private static Activity sActivityCur;
    /**
     * volatile so a setObserver on one thread is seen by onPluginRet on another without locking.
     */
    private static volatile Observer sObserver;
    /**
     * Keyed by full class name, so each channel's plug-in is created once and reused for every
     * later call; guarded by its own monitor.
     */
    private static final Map<String, Object> sPlugins = new HashMap<>();
    /**
     * Pending login timeouts by sequence id; guarded by its own monitor because both
     * startAuthTimeout and onPluginRet touch it.
     */
    private static final Map<String, Runnable> sAuthTimeouts = new HashMap<>();
    /**
     * Bound to the main looper, so timeouts always fire on the main thread whichever thread
     * started the login.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public static Activity getActivity() {
        return sActivity;
    }

    /** The activity on top for the SDK (a QR screen, say), else the game activity. */
    public static Activity getActivityCur() {
        return sActivityCur != null ? sActivityCur : sActivity;
    }

    /**
     * Passing null clears the override, and getActivityCur falls back to the game activity.
     */
    public static void setActivityCur(Activity activity) {
        sActivityCur = activity;
    }

    public static void initialize(Activity activity) {
        sActivity = activity;
        LifeCycleManager.initialize(activity);
        BatteryStatusReceiver.startBatteryListener(activity);
        // A load failure is logged rather than thrown, so initialisation still completes.
        try {
            System.loadLibrary("INTLCore");
        } catch (UnsatisfiedLinkError e) {
            INTLLog.e("INTLCore not loaded: " + e.getMessage());
        }
        INTLLog.i("INTLSDK initialized with " + activity.getClass().getName());
    }

    public static void setObserver(Observer observer) {
        sObserver = observer;
    }

    /** Starts the channel's login; the answer comes on observer 106 (or 101 on error or timeout). */
    public static String login(String channel, String permission, String extraJson) {
        INTLBaseParams params = new INTLBaseParams(IT.createSequenceId(), LOGIN, channel, extraJson);
        AuthInterface auth = (AuthInterface) plugin("auth", params, INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT);
        if (auth != null) {
            // The timeout is armed before login runs. If a plug-in answers from inside login and
            // the answer reaches onPluginRet, the entry is already there to remove; arming
            // afterwards would leave a timeout that fires later. With no plug-in, plugin() has
            // already reported the error, and the seq id is still returned.
            startAuthTimeout(params, auth.getAuthOverTime());
            auth.login(params, permission);
        }
        return params.seq_id_;
    }

    public static String logout(String channel) {
        // Logout arms no timeout and always sends an empty extra JSON.
        INTLBaseParams params = new INTLBaseParams(IT.createSequenceId(), LOGOUT, channel, "{}");
        AuthInterface auth = (AuthInterface) plugin("auth", params, INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGOUT_PLUGIN);
        if (auth != null) {
            auth.logout(params);
        }
        return params.seq_id_;
    }

    public static String share(String channel, INTLFriendReqInfo reqInfo) {
        return friend(SHARE, channel, reqInfo, 0, 0, false);
    }

    public static String sendMessage(String channel, INTLFriendReqInfo reqInfo) {
        return friend(SEND_MESSAGE, channel, reqInfo, 0, 0, false);
    }

    /** The answer comes on observer 202 (201 for shares and messages). */
    public static String queryFriends(String channel, int page, int count, boolean isInGame) {
        return friend(QUERY_FRIENDS, channel, null, page, count, isInGame);
    }

    private static String friend(int method, String channel, INTLFriendReqInfo reqInfo, int page, int count, boolean isInGame) {
        // Only share and sendMessage carry reqInfo's extra_json_; a query, or a null reqInfo,
        // sends "{}".
        INTLBaseParams params = new INTLBaseParams(IT.createSequenceId(), method, channel, reqInfo == null ? "{}" : reqInfo.extra_json_);
        FriendInterface friend = (FriendInterface) plugin("friend", params, method == QUERY_FRIENDS
                ? INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT : INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT);
        // Any method other than SHARE or SEND_MESSAGE falls through to queryFriends.
        if (friend != null && method == SHARE) {
            friend.share(params, reqInfo);
        } else if (friend != null && method == SEND_MESSAGE) {
            friend.sendMessage(params, reqInfo);
        } else if (friend != null) {
            friend.queryFriends(params, page, count, isInGame);
        }
        return params.seq_id_;
    }

    /** The game activity's onActivityResult, handed to every channel's lifecycle observer. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterates the shared observer list directly, and every registered observer gets every
        // request code; nothing is filtered here.
        for (ILifeCycle lifeCycle : LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Where IT.onPluginRetCallback lands: ends a login's timeout (on 101, 106, or 111 for a web login
     * page's answer), keeps the login state, tells the host.
     */
    public static void onPluginRet(int observerId, INTLResult result, String seqId) {
        // Any of the three login answers cancels the pending timeout for its seq id. Removing
        // under the lock means only one answer finds the entry. An answer arriving after the
        // timeout fired still finds it, since run() doesn't remove it, and removeCallbacks then
        // does nothing.
        if (observerId == INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT || observerId == INTLObserverID.INTL_OBSERVER_ID_AUTH_LOGIN_PLUGIN
                || observerId == INTLObserverID.INTL_OBSERVER_ID_AUTH_PLUGIN_WEBVIEW_RESULT) {
            synchronized (sAuthTimeouts) {
                Runnable timeout = sAuthTimeouts.remove(seqId);
                if (timeout != null) {
                    sMainHandler.removeCallbacks(timeout);
                }
            }
        }
        // Login state is updated before the host hears of the result, so an observer reading it
        // inside onResult sees the new state.
        Auth.track(observerId, result);
        // Read once into a local, so a setObserver(null) between the check and the call can't
        // cause a NullPointerException.
        Observer observer = sObserver;
        if (observer != null) {
            observer.onResult(observerId, result, seqId);
        }
    }

    /** Re-runs a login with the same sequence and method ids (WeChat's second, signed pass). */
    public static void loginAgain(INTLBaseParams params, String permission) {
        // No new timeout is armed; the original one, if still pending under the same seq id, keeps
        // running and is cancelled by the answer as usual.
        AuthInterface auth = (AuthInterface) plugin("auth", params, INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT);
        if (auth != null) {
            auth.login(params, permission);
        }
    }

    private static void startAuthTimeout(final INTLBaseParams params, int seconds) {
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                INTLLog.w("[ " + params.seq_id_ + " ] " + params.channel_ + " login timed out after " + seconds + "s");
                // Keeps the original method id and seq id, so the host can match the timeout to
                // its login call; a real answer arriving later is not suppressed here.
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_AUTH_RESULT, new INTLAuthResult(params.method_id_, RET_TIMEOUT), params.seq_id_);
            }
        };
        synchronized (sAuthTimeouts) {
            sAuthTimeouts.put(params.seq_id_, timeout);
        }
        // seconds * 1000L widens to long before multiplying, so 30 gives 30000 ms and large values
        // don't overflow int; zero or negative delays run as soon as possible.
        sMainHandler.postDelayed(timeout, seconds * 1000L);
    }

    /** The channel's plug-in, created by name on first use; a missing one answers 7 on errorObserver. */
    private static Object plugin(String kind, INTLBaseParams params, int errorObserver) {
        // For example, kind auth and channel QQ give com.fenvitix.auth.QQAuth, and kind friend
        // gives a class ending in Friend; the channel is used verbatim, so its case must match the
        // class name.
        String name = "com.fenvitix." + kind + "." + params.channel_ + ("auth".equals(kind) ? "Auth" : "Friend");
        Object plugin;
        // The whole look-up-or-create runs under the lock, so two threads asking for the same
        // channel create only one instance.
        synchronized (sPlugins) {
            plugin = sPlugins.get(name);
            if (plugin == null) {
                try {
                    // Needs a public constructor taking a String; the instance receives only the
                    // first caller's seq id because it is reused afterwards.
                    plugin = Class.forName(name).getConstructor(String.class).newInstance(params.seq_id_);
                    sPlugins.put(name, plugin);
                } catch (ReflectiveOperationException | LinkageError e) {
                    INTLLog.e("[ " + params.seq_id_ + " ] no plugin " + name + ": " + e);
                }
            }
        }
        // Error 7 is reported outside the lock; callers get null back, skip the plug-in call and
        // still return the seq id.
        if (plugin == null) {
            IT.onPluginRetCallback(errorObserver, new INTLResult(params.method_id_, 7), params.seq_id_);
        }
        return plugin;
    }
}
