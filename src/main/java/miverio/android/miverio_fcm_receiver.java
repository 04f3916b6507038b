package miverio.android;

import bq.miverio_log;
import bq.logger;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives pushes on FCM_TOPIC, which register_worker subscribes to.
 */
public class miverio_fcm_receiver extends FirebaseMessagingService {

    public static final String FCM_TOPIC = "bg_update_topic";
    public static final String FCM_DATA_KEY = "bg_update_trigger";

    @Override
    public void onNewToken(String token) {
        logger.init();
        miverio_log.log_i(miverio_log.game, "[onMessageReceived onNewToken]{}", token);
        logger.force_flush();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        logger.init();
        miverio_log.log_i(miverio_log.game, "[onMessageReceived onMessageReceived] from: {}",
                remoteMessage.getFrom());
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {
            String bg_update_trigger_value = remoteMessage.getData().get(FCM_DATA_KEY);
            // Only a non-empty value under FCM_DATA_KEY triggers a reschedule. The value itself is
            // only logged.
            if (bg_update_trigger_value != null && !bg_update_trigger_value.isEmpty()) {
                miverio_log.log_i(miverio_log.game, "[onMessageReceived onMessageReceived] " +
                                "triggered, {}={}", FCM_DATA_KEY,
                        bg_update_trigger_value);
                // This quits without scheduling if no job config was saved before.
                miverio_manager.schedule_update_service_job_by_last_config(
                        getApplicationContext());
            }
        }

        logger.force_flush();
    }
}
