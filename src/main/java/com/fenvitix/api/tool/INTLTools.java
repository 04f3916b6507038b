/*
 * Exposes static SDK tool entry points: native methods for network detection, DNS lookup and
 * bind-reward queries, plus Java helpers that open deep links, check installed packages, read the
 * APK channel id, start the Play in-app review flow, call a method by reflection, and start the
 * Block Store auth data read or save. Several helpers depend on INTLSDK.getActivity() and fall
 * back to logging or a fixed return value when it is null. The reinstall helpers pair a preference
 * flag marking the first auto-login attempt with one-shot INTLAuthDataBlockStore instances.
 */
package com.fenvitix.api.tool;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.cutout.INTLCutoutObserver;
import com.fenvitix.api.cutout.INTLDisplayCutout;
import com.fenvitix.api.detect_network.INTLDetectNetworkObserver;
import com.fenvitix.api.dns.INTLDNSObserver;
import com.fenvitix.api.reward.INTLBindRewardObserver;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.PreferencesUtils;
import com.fenvitix.tools.apkchannel.v1.ApkExternalInfoTool;
import com.fenvitix.tools.apkchannel.v2.ApkChannelTool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 工具集类，提供一系列通用功能的接口。
 * <p>
 * 该类包含了一些辅助方法，如处理深链接、检测应用安装状态等。
 */
@SuppressWarnings("unused")
public class INTLTools {

    /**
     * Native methods need their native implementation loaded before the first call; otherwise the
     * JVM throws UnsatisfiedLinkError.
     */
    public static native void detectNetwork(String networkName);

    public static native String getIpByHost(final String host);

    public static native void queryIpByHost(final String host);

    public static native void removeHostCache(final String host);

    public static native void setDNSRegion(final String host);

    public static native void setDetectNetworkObserver(
            INTLDetectNetworkObserver intl_detect_network_observer);

    public static native void setDNSObserver(INTLDNSObserver intlDNSObserver);

    public static native void SetBindRewardObserver(INTLBindRewardObserver intlBindRewardObserver);

    public static native void queryBindRewardStatus(String querybody);

    public static native void QueryBindRewardListStatus(String playerId, String extra);

    public static native void sendBindReward(String channelId, String extra);

    public static native String getChannelVersion(String extra);

    public static String getSDKVersion() {
        return "null";
    }


    /**
     * 打开深链接。
     *
     * @param url 待打开的深链接地址。
     */
    public static void openDeepLink(final String url) {
        // Uses the SDK's current activity as the launching context, so the intent needs no
        // new-task flag.
        final Activity cur_activity = INTLSDK.getActivity();
        if (cur_activity != null) {
            INTLLog.d("openDeepLink : " + url);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // ActivityNotFoundException means no installed app handles the URI; it is logged and
            // not passed on.
            try {
                cur_activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                INTLLog.e("openDeepLink no app handles : " + url);
            }
        } else {
            INTLLog.e("INTLSDK.getActivity() is null");
        }
    }

    /**
     * 检查特定应用是否已安装。
     *
     * @param context     上下文
     * @param packageName 目标应用的包名。
     * @return 如果应用已安装，则返回true；否则返回false。
     */
    public static boolean isAppInstalled(final Context context, final String packageName) {
        // Returns false for a null context or package name; otherwise getPackageInfo with flags 0
        // either returns info or throws NameNotFoundException, which leaves packageInfo null.
        boolean is_app_installed = false;
        if (context == null || packageName == null) {
            return is_app_installed;
        }

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            INTLLog.d("catch NameNotFoundException : " + e.getMessage());
        }

        is_app_installed = packageInfo != null;

        return is_app_installed;
    }

    /**
     * 从 APK 文件（v1 或 v2 签名）中读取当前 ChannelID, 如果解析失败会返回 "00000000", 不会返回空
     *
     * @param tag 调用打点
     * @return 成功读取到 ChannelID 会返回有效值, 反之返回 "00000000"
     */
    public static String getConfigChannelID(String tag) {
        // The APK path comes from the activity, so with no activity the method returns the fixed
        // default at once.
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.d("[ " + tag + " INTLSDK.getActivity() is null, so return 00000000");
            return "00000000";
        }
        String apkPath = activity.getPackageCodePath();
        String channelId = null;

        try {
            // INTL_V2_SIGN_ENABLE defaults to true, which selects ApkChannelTool; false reads the
            // channel id from the APK file with ApkExternalInfoTool.
            boolean isUseV2Reader = INTLConfig.getConfig("INTL_V2_SIGN_ENABLE", true);
            if (isUseV2Reader) {
                INTLLog.d("[ " + tag + " V2SigningEnabled:" + true);
                channelId = ApkChannelTool.readChannel(apkPath);
            } else {
                INTLLog.d("[ " + tag + " V2SigningEnabled:false");
                channelId = ApkExternalInfoTool.readChannelId(new File(apkPath));
            }
            INTLLog.d("[ " + tag + " Comment: " + channelId);
        } catch (IOException e) {
            e.printStackTrace();
            INTLLog.d("[ " + tag + " Read apk file for channelId Error");
            channelId = null;
        }

        // Null and empty ids both return the default, so callers never receive an empty string.
        if (EmptyUtils.isNonEmpty(channelId)) {
            return channelId;
        } else {
            INTLLog.d("[ " + tag + " nothing read from apk, so return 00000000");
            return "00000000";
        }
    }

    /**
     * app内应用评论弹框
     *
     * @return Android 5.0 以下返回 false，否则发起评论流程并返回 true
     */
    public static boolean showRatingAlert() {
        // Below API 21 the method returns false without contacting Play; otherwise true only means
        // the request was started, not that a review dialog appeared.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }
        // The manager is built from getActivity(), while the flow is launched with
        // getActivityCur() when the request completes.
        final ReviewManager manager = ReviewManagerFactory.create(INTLSDK.getActivity());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                INTLLog.d("Review request complete ");

                // The flow is launched only after requestReviewFlow succeeds; the listeners
                // attached to it only log.
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(INTLSDK.getActivityCur(), reviewInfo);
                    flow.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            INTLLog.d("Review OnFailure" + e.getMessage());
                        }
                    });

                    flow.addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void unused) {
                            INTLLog.d("Review OnSuccess" + unused);
                        }
                    });

                    flow.addOnCanceledListener(new OnCanceledListener() {
                        @Override
                        public void onCanceled() {
                            INTLLog.d("Review onCanceled");
                        }
                    });

                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                INTLLog.d("Review  complete");
                            }
                        }
                    });


                } else {
                    // There was some problem, log the error.
                    if (task.getException() != null) {
                        INTLLog.d("Review ex:" + task.getException().getMessage());
                    } else {
                        INTLLog.d("Review ex but exception is null obj");
                    }

                }
            }
        });

        return true;
    }

    public static void loadDisplayCutoutData() {
        INTLDisplayCutout.loadDisplayCutoutData();
    }

    public static void setCutoutObserver(INTLCutoutObserver observer) {
        INTLDisplayCutout.setCutoutObserver(observer);
    }

    /**
     * Loads the class by name, finds a declared method with a single Intent parameter, creates an
     * instance through the no-argument constructor and calls the method on it; both are made
     * accessible, so private members work. Any failure, including a missing class or constructor,
     * is printed and swallowed, and the caller gets no signal.
     */
    public static void invokeMethod(String className, String methodName, Intent intent) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getDeclaredMethod(methodName, Intent.class);
            if (!method.isAccessible()) {
                method.setAccessible(true);
            }

            Constructor<?> constructor = clazz.getDeclaredConstructor();
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }

            Object instance = constructor.newInstance();
            method.invoke(instance, intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored flag and sets it on the first call, so the first call after a fresh
     * install returns false and later calls return true; Android clears app preferences on
     * uninstall, so a reinstall starts again at false. With no activity it returns false and
     * leaves the flag unchanged.
     */
    public static boolean hasTriedAutoLoginAfterReInstall() {
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            return false;
        }

        final String INTL_TRIED_AUTO_LOGIN_REINSTALL = "INTL_TRIED_AUTO_LOGIN_REINSTALL";

        boolean has_tried_auto_login_after_reinstall = PreferencesUtils.getBoolean(activity,INTL_TRIED_AUTO_LOGIN_REINSTALL,false);
        if (!has_tried_auto_login_after_reinstall) {
            PreferencesUtils.putBoolean(activity, INTL_TRIED_AUTO_LOGIN_REINSTALL, true);
        }

        return has_tried_auto_login_after_reinstall;
    }

    /**
     * Creates a new read instance per call, so each read has its own timeout and its own single
     * notification.
     */
    public static void readAuthDataFromBlockStore(INTLBaseParams baseParams) {
        INTLAuthDataBlockStore.instanceForRead().readAuthDataFromBlockStore(baseParams);
    }

    /**
     * Splitting and key selection happen in instanceForSave; the save then writes chunks and
     * deletes unused keys asynchronously.
     */
    public static void saveAuthDataToBlockStore(byte[] authData) {
        INTLAuthDataBlockStore.instanceForSave(authData).saveAuthDataToBlockStore();
    }
}
