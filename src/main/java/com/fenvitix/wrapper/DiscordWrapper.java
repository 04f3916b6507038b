/*
 * Runs Discord friend operations for the INTL SDK: friend queries and invite shares. The public
 * calls check the stored auth token and post a message to FriendHandler, which runs on the main
 * looper and lets one operation through at a time by means of its isDoingProcess flag. When no
 * usable connection exists, the handler connects on a single background thread and then runs the
 * queued FriendCallback there. A share publishes a new activity, polls every 200 ms until Discord
 * reports its party id, and then opens the join-share, with an 8-second timeout bounding the wait.
 * Each finished operation clears the flag and the queued messages and reports its result through
 * DiscordUtil.
 */
package com.fenvitix.wrapper;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.discord.connect.DiscordAndroidStorageManager;
import com.discord.connect.DiscordConnect;
import com.discord.connect.StorageManager;
import com.discord.connect.schema.Activity;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.auth.INTLAuth;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.auth.DiscordCallbackActivity;
import com.fenvitix.common.DiscordAccountManager;
import com.fenvitix.common.DiscordUtil;
import com.fenvitix.foundation.INTLLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class DiscordWrapper {

    private static final String TAG = "DiscordWrapper";
    /**
     * Null until createConnect connects, and set back to null by logout, which makes the next
     * operation reconnect.
     */
    private DiscordConnect mDiscordConnect;
    /**
     * One worker thread, so two connects, and the callbacks run after them, never overlap.
     */
    private ExecutorService mSingleThreadPool;

    private INTLBaseParams loginParams;
    private StorageManager mStorageManager;
    private static final String DISCORD_DB_NAME = "intl_discord_sp";

    /**
     * The activity published by the latest share; GET_CURRENT_ACT polling waits for Discord to
     * report its party id.
     */
    private Activity mCurrentDiscordActivity;
    private ScheduledExecutorService mScheduledThreadPool;

    private final FriendHandler mFriendHandler;

    /**
     * Message codes for FriendHandler. QUERY_FRIENDS and FRIEND_SHARE also travel in arg1 of
     * NEED_LOGIN and INVITE_ERROR, so that those reports reach the query path or the share path.
     */
    private static final int QUERY_FRIENDS = 1;
    private static final int FRIEND_SHARE = 2;
    private static final int INVITE_ERROR = 3;
    private static final int GET_CURRENT_ACT = 4;
    private static final int INVITE_SUCCESS = 5;
    public static final int QUERY_FRIENDS_SUCCESS = 6;
    public static final int QUERY_FRIENDS_ERROR = 7;
    public static final int NEED_LOGIN = 8;
    public static final int TIME_OUT = 9;
    public static final int NOT_SUPPORT = 16;

    public DiscordWrapper(android.app.Activity activity) {
        // The SDK is initialized before any connect. The handler is bound to the given activity's
        // main looper, so handleMessage always runs on the main thread.
        DiscordConnect.initialize();
        mFriendHandler = new FriendHandler(activity.getMainLooper());
        mSingleThreadPool = Executors.newSingleThreadExecutor();
        mStorageManager = new DiscordAndroidStorageManager(INTLSDK.getActivity().getApplicationContext(), DISCORD_DB_NAME);
        Log.d(TAG, "DiscordWrapper: " + Thread.currentThread().getName());
    }

    public StorageManager getStorageManager() {
        return mStorageManager;
    }

    public DiscordConnect getDiscordConnect() {
        return mDiscordConnect;
    }

    public void login(INTLBaseParams loginParams, String permissions) {

        // Any earlier session is cleared first, so a login never starts on top of an old
        // connection or stored state.
        logout();
        this.loginParams = loginParams;

        // Starts DiscordCallbackActivity from the current foreground activity, with the action
        // name and the permissions as extras; the params stored above are read back through
        // getLoginParam.
        Intent intent = new Intent(INTLSDK.getActivity(), DiscordCallbackActivity.class);
        intent.putExtra("action", "discord_login");
        intent.putExtra("permissions", permissions);
        INTLSDK.getActivityCur().startActivity(intent);
    }

    public INTLBaseParams getLoginParam() {
        return loginParams;
    }

    public void logout() {

        // clear auth
        DiscordAccountManager.discordConnectInvalidate();
        mStorageManager.clear();
        mDiscordConnect = null;
    }

    public void getRelationships(INTLBaseParams params) {
        Message message = new Message();

        // 校验是否登录
        if (TextUtils.isEmpty(INTLAuth.getAuthResult().token_)) {
            message.what = NEED_LOGIN;
            message.obj = params.seq_id_;
            message.arg1 = QUERY_FRIENDS;
            mFriendHandler.sendMessage(message);
        } else {
            message.what = QUERY_FRIENDS;
            message.obj = new FriendCallback(QUERY_FRIENDS, params);
            mFriendHandler.sendMessage(message);
        }
    }

    public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {

        Log.d(TAG, "share: " + params.seq_id_);
        Message message = new Message();

        // 校验是否登录
        if (TextUtils.isEmpty(INTLAuth.getAuthResult().token_)) {
            message.what = NEED_LOGIN;
            message.obj = params.seq_id_;
            message.arg1 = FRIEND_SHARE;
            mFriendHandler.sendMessage(message);
            return;
        }

        boolean refreshedActivity = DiscordFriendWrapper.isRefreshedActivity(reqInfo);

        // 刷新房间不会触发回调；所以直接恢复默认状态
        if (refreshedActivity) {
            // The reset lets a refresh pass the busy check in handleMessage even while another
            // operation is marked as running.
            mFriendHandler.isDoingProcess = false;
        }
        message.obj = new FriendCallback(FRIEND_SHARE, params, reqInfo);
        message.what = FRIEND_SHARE;
        mFriendHandler.sendMessage(message);

        // 分享未及时返回结果时按超时处理
        if (!refreshedActivity) {
            // Only a new room gets a timeout: after 8000 ms, TIME_OUT reports code 6 unless a
            // terminal message has already removed it from the queue.
            Message timeoutMessage = Message.obtain();
            timeoutMessage.what = TIME_OUT;
            timeoutMessage.obj = params.seq_id_;
            mFriendHandler.sendMessageDelayed(timeoutMessage, 8000);
        }
    }

    /**
     * Holds the state of the operation in progress: its params, its request and the busy flag.
     */
    class FriendHandler extends Handler {
        INTLBaseParams currentParams;
        INTLFriendReqInfo currentReqInfo;
        /**
         * Volatile because the worker thread also clears it, on the refresh path of
         * FriendCallback.
         */
        volatile boolean isDoingProcess = false;

        public FriendHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // First pass: each terminal message drops all queued messages, including a pending
            // TIME_OUT or GET_CURRENT_ACT poll, and frees the handler. The second switch then
            // reports the outcome.
            switch (msg.what) {
                case INVITE_ERROR:
                case NEED_LOGIN:
                case QUERY_FRIENDS_ERROR:
                case QUERY_FRIENDS_SUCCESS:
                case TIME_OUT:
                case NOT_SUPPORT:
                    removeCallbacksAndMessages(null);
                    isDoingProcess = false;
                    break;
            }

            switch (msg.what) {
                case QUERY_FRIENDS:
                    // While busy, a new query is dropped with no report to the caller.
                    if (isDoingProcess) {
                        return;
                    }
                    isDoingProcess = true;
                    FriendCallback queryCall = (FriendCallback) msg.obj;
                    currentParams = queryCall.mParams;
                    friendCallback(queryCall, currentParams.seq_id_);
                    break;
                case FRIEND_SHARE:
                    if (isDoingProcess) {
                        return;
                    }
                    isDoingProcess = true;
                    FriendCallback shareCall = (FriendCallback) msg.obj;
                    currentParams = shareCall.mParams;
                    currentReqInfo = shareCall.mReqInfo;
                    // Only request type 10003 goes ahead; any other type ends with NOT_SUPPORT,
                    // reported as code 7.
                    if (currentReqInfo.type_ == 10003) {
                        friendCallback(shareCall, shareCall.mParams.seq_id_);
                    } else {
                        INTLLog.w("[" + shareCall.mParams.seq_id_ + "] ,no support for discord share type : " + shareCall.mReqInfo.type_);
                        this.sendEmptyMessage(NOT_SUPPORT);
                    }
                    break;
                case GET_CURRENT_ACT:
                    // Polls every 200 ms until Discord reports the party id just published, then
                    // opens the share. Only a match, TIME_OUT or a connection dropped by logout
                    // ends the loop.
                    if (mDiscordConnect == null) {
                        this.sendEmptyMessage(INVITE_ERROR);
                        break;
                    }
                    Activity remoteActivity = mDiscordConnect.getActivitiesManager().get();
                    // FriendCallback sets mCurrentDiscordActivity before polling starts, so a
                    // match means Discord now reports the party just published.
                    if (remoteActivity != null && mCurrentDiscordActivity != null && remoteActivity.getParty().id.equals(mCurrentDiscordActivity.party.id)) {
                        Log.d(TAG, "run: " + remoteActivity.getParty().id);
                        boolean shared = DiscordFriendWrapper.share(mDiscordConnect);
                        Log.d(TAG, "scheduleAtFixedRate: " + shared);
                        if (shared) {
                            this.sendEmptyMessage(INVITE_SUCCESS);
                        } else {
                            this.sendEmptyMessage(INVITE_ERROR);
                        }
                    } else {
                        this.sendEmptyMessageDelayed(GET_CURRENT_ACT, 200);
                    }
                    break;

                case INVITE_SUCCESS:
                    // INVITE_SUCCESS is not in the first switch, so it clears the queue and the
                    // flag here before reporting code 0 for the current share.
                    removeCallbacksAndMessages(null);
                    isDoingProcess = false;
                    DiscordUtil.friendError(currentParams.seq_id_, 0);
                    break;
                case NEED_LOGIN:
                    // A request that failed the login check never set currentParams, so its seq id
                    // is taken from msg.obj, and arg1 picks the query or share report.
                    if (msg.arg1 == QUERY_FRIENDS) {
                        DiscordUtil.queryError((String) msg.obj, 10);
                    } else {
                        DiscordUtil.friendError((String) msg.obj, 10);
                    }
                    break;
                case TIME_OUT:
                    // The seq id comes from the message itself, not from currentParams.
                    DiscordUtil.friendError((String) msg.obj, 6);
                    break;
                case INVITE_ERROR:
                case NOT_SUPPORT:
                    // Here currentParams must be set. arg1 QUERY_FRIENDS marks a failed friend
                    // query, reported on the query path.
                    if (msg.arg1 == QUERY_FRIENDS) {
                        DiscordUtil.queryError(currentParams.seq_id_, 9999);
                    } else {
                        DiscordUtil.friendError(currentParams.seq_id_, msg.what == NOT_SUPPORT ? 7 : 9999);
                    }
                    break;
                case QUERY_FRIENDS_SUCCESS:
                // Already reported by DiscordFriendWrapper; the reset in the first switch is all
                // they need.
                case QUERY_FRIENDS_ERROR:
                    break;
            }
        }

        private void friendCallback(FriendCallback call, String seq_id) {

            // The connection is reused only when it exists and DiscordUtil reports that no
            // authorization update is needed; otherwise the worker thread reconnects.
            boolean needAuth = DiscordUtil.checkUpdateAuthorization();
            if (!needAuth && mDiscordConnect != null) {
                call.callback();
            } else {
                createConnect(seq_id, call);
            }
        }

        private void createConnect(final String seqID, final FriendCallback call) {

            // connectSync blocks, so it runs on the worker thread rather than the main thread; the
            // callback then runs on that thread as well.
            mSingleThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDiscordConnect == null) {

                            // Each event override only forwards to the base class.
                            mDiscordConnect = DiscordConnect.connectSync(mStorageManager, new DiscordConnect.EventHandler() {
                                @Override
                                public void onConnected() {
                                    super.onConnected();
                                }

                                @Override
                                public void onActivitySet() {
                                    super.onActivitySet();
                                }

                                @Override
                                public void onConnectFailed(String description) {
                                    super.onConnectFailed(description);
                                }

                                @Override
                                public void onActivitySetFailed(String description) {
                                    super.onActivitySetFailed(description);
                                }

                                @Override
                                public void onActivityCleared() {
                                    super.onActivityCleared();
                                }
                            });

                            if (mDiscordConnect != null) {
                                // A new connection is passed to
                                // DiscordAccountManager.discordConnectStart; logout calls
                                // discordConnectInvalidate on the same manager.
                                DiscordAccountManager.discordConnectStart(mDiscordConnect);
                            }
                        }

                        if (mDiscordConnect != null && call != null) {

                            call.callback();
                        } else {
                            // With no connection, the operation ends as INVITE_ERROR with its kind
                            // in arg1, so a query reports 9999 through queryError and a share
                            // reports 9999 through friendError.
                            sendMessage(obtainMessage(INVITE_ERROR, call.mWhat, 0));
                        }

                    } catch (Exception e) {
                        // Any failure while connecting or running the callback ends the operation
                        // as INVITE_ERROR, on the query path for a friend query.
                        sendMessage(obtainMessage(INVITE_ERROR, call.mWhat, 0));
                    }
                }
            });
        }
    }

    /**
     * One queued operation: its kind, its params and, for shares only, the request. callback runs
     * it against mDiscordConnect, which must be set by then.
     */
    class FriendCallback {
        private INTLBaseParams mParams;
        private int mWhat;
        private INTLFriendReqInfo mReqInfo;

        public FriendCallback(int what, INTLBaseParams params) {
            this(what, params, null);
        }

        public FriendCallback(int what, INTLBaseParams params, INTLFriendReqInfo reqInfo) {
            this.mParams = params;
            this.mWhat = what;
            this.mReqInfo = reqInfo;
        }

        public void callback() {
            switch (mWhat) {
                case QUERY_FRIENDS:
                    // The result comes back later as QUERY_FRIENDS_SUCCESS or QUERY_FRIENDS_ERROR,
                    // sent by DiscordFriendWrapper.
                    DiscordFriendWrapper.getRelationships(mDiscordConnect, mParams, mFriendHandler);
                    break;
                case FRIEND_SHARE:
                    // Each share builds a new activity, with a fresh party id unless extra_json_
                    // supplies one, and that activity replaces the one the polling compares
                    // against.
                    mCurrentDiscordActivity = DiscordFriendWrapper.createMockActivity(mReqInfo);
                    if (DiscordFriendWrapper.isRefreshedActivity(mReqInfo)) {
                        // 刷新房间
                        mDiscordConnect.getActivitiesManager().update(mCurrentDiscordActivity);
                        DiscordUtil.friendError(mParams.seq_id_, 0);
                        mFriendHandler.isDoingProcess = false;
                    } else {
                        // 创建房间
                        mDiscordConnect.getActivitiesManager().clear();
                        mDiscordConnect.getActivitiesManager().update(mCurrentDiscordActivity);
                        mFriendHandler.sendEmptyMessage(GET_CURRENT_ACT);
                    }
                    break;
            }
        }
    }
}
