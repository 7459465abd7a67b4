package beltaza.gesture.lockscreen;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Listens to the phone's notifications so that the lock screen can list them.
 */
public class NotificationMonitor extends NotificationListenerService {

    private static NotificationMonitor instance = null;

    @Override
    public void onCreate() {
        super.onCreate ();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy ();
    }

    /**
     * @return the active notifications, or null while the listener does not run
     */
    public static StatusBarNotification[] getNotifications() {
        return instance == null ? null : instance.getActiveNotifications ();
    }
}
