/*
 * Shares a local video file to YouTube for a friend share request of type 10004, either by handing
 * it to the installed YouTube app through a send intent or by uploading it with the YouTube Data
 * API. share picks the route, and every route ends by reporting a result through
 * IT.onPluginRetCallback on the friend base result observer. The API route first has the user pick
 * a Google account, then runs RequestTask off the main thread, which checks that the account has a
 * channel and inserts the video. A user-recoverable auth error opens a consent screen and re-runs
 * the task once the user agrees. Activity results reach each route through a handler it registers
 * under key 3 in GoogleLifeCycleObserver's shared message queue, and sendMessage and queryFriends
 * report failure at once.
 */
package com.fenvitix.friend;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.fenvitix.GoogleLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeFriend implements FriendInterface {

    /**
     * Request code for launching the YouTube app; the app-route handler only acts on results
     * carrying it.
     */
    private static final int SHARE_TO_YOUTUBE_APP = 369;

    /**
     * Request codes for the account picker and the consent screen, matched in their own result
     * handlers.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1000;
    private static final int REQUEST_CONSENT = 1001;

    /**
     * Key read from the request's extra JSON by isShareAppFirst to prefer the YouTube app over the
     * API upload.
     */
    private static final String SHARE_APP_FIRST = "share_app_first";

    /**
     * Shared by every RequestTask this instance starts; the account chosen in the picker is stored
     * here, so a task must only run after a pick.
     */
    private final GoogleAccountCredential mCredential;

    /**
     * The upload scope serves insertVideo and the readonly scope serves the channel lookup in
     * isChannelExist.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/youtube.upload",
            "https://www.googleapis.com/auth/youtube.readonly"};

    private static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";

    /**
     * The credential is bound to the SDK's current activity, and the exponential back-off spaces
     * out its retries when fetching tokens.
     */
    public YoutubeFriend (final String seqId) {
        INTLLog.i("[" + seqId + "] " + "YoutubeFriend init");
        mCredential = GoogleAccountCredential.usingOAuth2(
                INTLSDK.getActivity(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams paramBase, int platforms) {
        // Returns false whatever the inputs.
        return false;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        return false;
    }

    @Override
    public void share(final INTLBaseParams params, final INTLFriendReqInfo entry) {
        // Only share type 10004 is handled; any other type is logged and reported with values 201
        // and 7.
        if (entry.type_ == 10004) {
            boolean youtubeApkExist = INTLTools.isAppInstalled(INTLSDK.getActivity(), YOUTUBE_PACKAGE_NAME);
            // The flag alone is not enough: with extra_json_ {"share_app_first":true} but no
            // YouTube app installed, the request still goes through the Data API.
            if (isShareAppFirst(entry.extra_json_) && youtubeApkExist) {
                shareVideoToApp(params, entry);
            } else {
                shareVideoByDataApi(params, entry);
            }
        } else {
            INTLLog.e("[" + params.seq_id_ + "], " + "no support for share type: " + entry.type_);
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 7), params.seq_id_);
        }
    }

    @Override
    public void sendMessage(INTLBaseParams params, INTLFriendReqInfo entry) {
        INTLLog.e("[" + params.seq_id_ + "], " + "no support for sendMessage");
        // Each unsupported call reports its own first value (202 here, 203 for queryFriends)
        // together with 7.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(202, 7), params.seq_id_);
    }

    @Override
    public void queryFriends(INTLBaseParams params, int start, int length, boolean only_in_game_friends) {
        INTLLog.e("[" + params.seq_id_ + "], " + "no support for queryFriends");
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(203, 7), params.seq_id_);
    }

    private void shareVideoToApp(final INTLBaseParams params, final INTLFriendReqInfo reqInfo) {
        Activity activity = INTLSDK.getActivity();
        // The authority must match a FileProvider declared by the host app, or getUriForFile
        // throws for the media file.
        String authority = activity.getPackageName() + ".youtube.provider";
        // A null or empty media path is reported with code 11 before any intent is built.
        if (!EmptyUtils.isNonEmpty(reqInfo.media_path_)) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 11), params.seq_id_);
            return;
        }

        Intent youtubeIntent = new Intent(Intent.ACTION_SEND);
        youtubeIntent.setPackage(YOUTUBE_PACKAGE_NAME);
        youtubeIntent.putExtra(Intent.EXTRA_TITLE, reqInfo.title_);
        youtubeIntent.putExtra(Intent.EXTRA_SUBJECT, reqInfo.description_);
        youtubeIntent.setType("video/*");

        // A content URI lets the YouTube app read the file without access to this app's storage.
        Uri fileUri = FileProvider.getUriForFile(activity, authority, new File(reqInfo.media_path_));
        youtubeIntent.putExtra(Intent.EXTRA_STREAM, fileUri);

        // Read access is granted both explicitly to the YouTube package and through the intent
        // flag.
        activity.grantUriPermission(YOUTUBE_PACKAGE_NAME, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        youtubeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PackageManager packageManager = activity.getPackageManager();
        // A null resolve means no installed activity accepts this intent, which is reported with
        // code 15.
        if (packageManager.resolveActivity(youtubeIntent, 0) != null) {

            // The handler removes itself only for the YouTube request code, so results for other
            // request codes leave it registered.
            GoogleLifeCycleObserver.mActivityMessageQueue.put(3, new IActivityEventHandler() {
                @Override
                public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
                    INTLLog.i("[" + params.seq_id_ + "] " + "onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                    if (requestCode == SHARE_TO_YOUTUBE_APP) {
                        GoogleLifeCycleObserver.mActivityMessageQueue.delete(3);
                        // We can not get share result from youtube app, so once jump success means share success.
                        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 0), params.seq_id_);
                    }
                }
            });
            activity.startActivityForResult(youtubeIntent, SHARE_TO_YOUTUBE_APP);
        } else {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 15), params.seq_id_);
        }
    }

    private void shareVideoByDataApi(final INTLBaseParams params, final INTLFriendReqInfo reqInfo) {
        // The account picker depends on Google Play Services; without them the share is reported
        // with code 16.
        if (isGooglePlayServicesAvailable()) {
            GoogleLifeCycleObserver.mActivityMessageQueue.put(3, new IActivityEventHandler() {
                @Override
                public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
                    // The handler is removed on any result before the checks, so a cancelled pick
                    // or another request code starts no task and sends no callback from here.
                    GoogleLifeCycleObserver.mActivityMessageQueue.delete(3);
                    INTLLog.i("[" + params.seq_id_ + "] " + "onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                    if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == Activity.RESULT_OK) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        INTLLog.d("Selected account name: " + accountName);
                        // Must be set before the task is built so the API calls get tokens for the
                        // chosen account.
                        mCredential.setSelectedAccountName(accountName);

                        // The app name is read here on the main thread and passed in, since the
                        // task uses it as the API client's application name.
                        RequestTask task = new RequestTask(params, getAppName(), reqInfo, mCredential);
                        task.execute();
                    }
                }
            });
            Activity activity = INTLSDK.getActivity();
            activity.startActivityForResult(mCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
        } else {
            INTLLog.e("Google play services is unavailable.");
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 16), params.seq_id_);
        }
    }

    /**
     * doInBackground runs the network calls on a worker thread and returns a code that
     * onPostExecute maps to a callback on the main thread; being static, it keeps what it needs in
     * its own fields rather than reaching the outer instance.
     */
    static class RequestTask extends AsyncTask<Void, Void, Integer> {
        private final INTLBaseParams mParams;
        private final INTLFriendReqInfo mReqInfo;
        private final GoogleAccountCredential mCredential;
        private final YouTube mService;
        private final String mAppName;

        /**
         * Negative sentinels kept apart from the codes onPostExecute passes straight through, such
         * as 0, 11 and 9999.
         */
        private static final int RECOVERABLE_ERROR = -2;
        private static final int NO_CHANNEL_ERROR = -3;

        RequestTask(final INTLBaseParams params, String appName, final INTLFriendReqInfo entry,
                    GoogleAccountCredential credential) {
            mParams = params;
            mReqInfo = entry;
            mCredential = credential;
            mAppName = appName;

            // Each task builds its own transport and YouTube client from the shared credential.
            HttpTransport transport = new ApacheHttpTransport();
            JsonFactory jsonFactory = new AndroidJsonFactory();

            mService = new YouTube.Builder(transport, jsonFactory, credential)
                    .setApplicationName(appName).build();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // The channel check runs first, so an account without a channel never starts an
            // upload.
            int value = 0;
            try {
                if (isChannelExist()) {
                    value = insertVideo();
                } else {
                    value = NO_CHANNEL_ERROR;
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
                // A recoverable auth error starts the consent flow and returns RECOVERABLE_ERROR
                // so that onPostExecute stays silent; the consent handler reports later.
                if (ioException instanceof UserRecoverableAuthIOException) {
                    fixUserRecoverableError(ioException);
                    value = RECOVERABLE_ERROR;
                } else {
                    // Any other I/O failure becomes 9999, which onPostExecute passes on as the
                    // result code.
                    value = 9999;
                }
            }
            return value;
        }

        private boolean isChannelExist() throws IOException {
            // setMine(true) lists only the authenticated account's channels; a null or empty item
            // list means no channel.
            final ChannelListResponse channelListResponse = mService.channels()
                    .list("snippet,status").setMine(true).execute();
            List<Channel> channels = channelListResponse.getItems();
            INTLLog.i("Channels: " + channels);

            return channels != null && !channels.isEmpty();
        }

        private int insertVideo() throws IOException {
            File mediaFile = new File(mReqInfo.media_path_);
            // A missing file returns 11, the same code the app route uses for an empty path.
            if (!mediaFile.exists()) {
                INTLLog.w("reqInfo.media_path file is not exists");
                return 11;
            }
            InputStreamContent mediaContent = new InputStreamContent("application/octet-stream", new BufferedInputStream(new FileInputStream(mediaFile)));
            // The file length is given up front, so the upload has a known content size.
            mediaContent.setLength(mediaFile.length());

            Video video = new Video();
            VideoSnippet videoSnippet = new VideoSnippet();
            videoSnippet.setDescription(mReqInfo.description_);
            videoSnippet.setTitle(mReqInfo.title_);
            video.setSnippet(videoSnippet);

            // Defaults to public; with extra_json_ {"privacy_status":"private"} the upload is
            // private, while a missing key or malformed JSON throws JSONException, which is
            // logged, and public is kept.
            String privacyStatus = "public";
            try {
                JSONObject object = new JSONObject(mReqInfo.extra_json_);
                privacyStatus = object.getString("privacy_status");
                INTLLog.d("privacyStatus from extraJson: " + privacyStatus);
            } catch (JSONException e) {
                INTLLog.w("Convert extraJson error: " + e.getMessage());
            }
            VideoStatus status = new VideoStatus();
            status.setPrivacyStatus(privacyStatus);
            video.setStatus(status);

            YouTube.Videos.Insert videoInsert = mService.videos()
                    .insert("snippet,status", video, mediaContent);
            Video response;
            // The finally block closes the file stream whether the upload succeeds or throws.
            try {
                response = videoInsert.execute();
            } finally {
                mediaContent.getInputStream().close();
            }
            INTLLog.i("response: " + response);
            VideoStatus respStatus = response.getStatus();
            if (respStatus != null) {
                INTLLog.i("respStatus: getUploadStatus=" + respStatus.getUploadStatus()
                        + ", getFailureReason=" + respStatus.getFailureReason());
                // Success needs both a returned status and an empty failure reason; a null status
                // or any failure reason yields 9999.
                if (TextUtils.isEmpty(respStatus.getFailureReason())) {
                    return 0;
                }
            } else {
                INTLLog.w("respStatus: null");
            }
            return 9999;
        }

        /**
         * The handler is registered before the consent intent is launched so that its result is
         * caught under REQUEST_CONSENT.
         */
        private void fixUserRecoverableError(IOException ioException) {
            INTLLog.i("isUserRecoverableError: true");
            UserRecoverableAuthIOException userRecoverableException =
                    (UserRecoverableAuthIOException) ioException;

            GoogleLifeCycleObserver.mActivityMessageQueue.put(3, new IActivityEventHandler() {
                @Override
                public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
                    GoogleLifeCycleObserver.mActivityMessageQueue.delete(3);
                    INTLLog.i("[" + mParams.seq_id_ + "] " + "onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                    if (requestCode == REQUEST_CONSENT) {
                        if (resultCode == Activity.RESULT_OK) {
                            INTLLog.i("User consent, retry share video.");
                            // A fresh task is needed because an AsyncTask instance can only be
                            // executed once; it reuses the credential that holds the selected
                            // account.
                            RequestTask task = new RequestTask(mParams, mAppName, mReqInfo, mCredential);
                            task.execute();
                        } else {
                            INTLLog.w("User consent failed, cancel to share.");
                            // Declined or cancelled consent is reported with code 2.
                            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 2), mParams.seq_id_);
                        }
                    }
                }
            });

            Intent userRecoverableIntent = userRecoverableException.getIntent();
            INTLSDK.getActivity().startActivityForResult(userRecoverableIntent, REQUEST_CONSENT);
        }

        @Override
        protected void onPostExecute(Integer statusCode) {
            // statusCode is unboxed for each comparison; 0 means the upload reported no failure
            // reason.
            if (statusCode == 0) {
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, 0), mParams.seq_id_);
            } else if (statusCode == RECOVERABLE_ERROR) {
                // No callback here because the consent handler reports the outcome after the user
                // responds.
                return;
            } else if (statusCode == NO_CHANNEL_ERROR) {
                INTLResult result = new INTLResult(201, 19);
                result.ret_msg_ = "User has no channel";
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, mParams.seq_id_);
            } else {
                // Other codes, such as 11 for a missing file or 9999, are reported unchanged.
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(201, statusCode), mParams.seq_id_);
            }
        }
    }

    /**
     * Any status other than ConnectionResult.SUCCESS, for example one that needs a Play Services
     * update, counts as unavailable.
     */
    private boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(INTLSDK.getActivity());
        return connectionStatusCode == ConnectionResult.SUCCESS;
    }

    /**
     * Returns "" when there is no activity or the label lookup fails, so the API client's
     * application name may be empty.
     */
    private String getAppName() {
        Activity activity = INTLSDK.getActivity();
        String appName = "";

        if (activity == null) {
            INTLLog.e("Activity is null");
            return appName;
        }

        PackageManager packageManager = activity.getPackageManager();

        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            appName = String.valueOf(packageManager.getApplicationLabel(applicationInfo));
        } catch(Exception e) {
            // Not gonna enter here
            INTLLog.e("Not gonna enter here, but if occur: " + e.getMessage());
        }

        return appName;
    }

    /**
     * Returns false when the key is absent or the JSON cannot be parsed; JSONObject.getBoolean
     * also accepts the strings "true" and "false" and throws for other values, which likewise
     * leaves false.
     */
    private boolean isShareAppFirst(final String extraJson) {
        boolean shareAppFirst = false;
        try {
            JSONObject extraObject = new JSONObject(extraJson);
            if (extraObject.has(SHARE_APP_FIRST)) {
                shareAppFirst = extraObject.getBoolean(SHARE_APP_FIRST);
            }
        } catch (JSONException jsonException) {
            INTLLog.w("Parse extraJson for " + SHARE_APP_FIRST + " failed, message: " + jsonException.getMessage());
        }
        return shareAppFirst;
    }
}
