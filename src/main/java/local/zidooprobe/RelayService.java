/*
 * Runs a foreground service while one PlaybackRelay, held in the static active field, serves the
 * current stream. Callers prepare a relay to get its address, then start the service with that
 * address and a ResultReceiver; onStartCommand answers 1 if that relay is still the active one and
 * 0 otherwise, and stops the service when none is active. A check each minute stops it once the
 * relay is gone or idle over 30 minutes, and onDestroy closes the relay. Static synchronized
 * methods and the synchronized blocks share the RelayService.class lock.
 */
package local.zidooprobe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import java.io.IOException;

// 前台服务托管播放流中继，空闲超时后自行停止。
public final class RelayService extends Service {
    private static final int NOTIFICATION_ID = 115;
    private static final String CHANNEL_ID = "playback";
    private static PlaybackRelay active;
    /**
     * The running instance, set in onCreate and cleared in onDestroy; stop asks the system to stop
     * the service only while it is set.
     */
    private static RelayService foreground;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself each minute on the main thread until it stops the service.
     */
    private final Runnable expiry = new Runnable() {
        @Override public void run() {
            boolean expired;
            synchronized (RelayService.class) {
                expired = active == null || active.idleMillis() > 30 * 60_000L;
            }
            if (expired) stopSelf();
            else handler.postDelayed(this, 60_000L);
        }
    };

    static void start(Context context, String url, ResultReceiver ready) {
        Intent intent = new Intent(context, RelayService.class)
                .putExtra("relay", url).putExtra("ready", ready);
        // A foreground-service start must be followed by startForeground, which onCreate calls
        // before any command arrives.
        context.startForegroundService(intent);
    }

    /**
     * Only one relay exists at a time: the previous one is closed first, so its address stops
     * being owned.
     */
    static synchronized String prepare(String url, String fileName, PlaybackSource.Refresher refresher) throws Exception {
        closeRelay();
        active = new PlaybackRelay(fileName, new PlaybackSource(url, refresher));
        return active.address();
    }

    static synchronized void stop(Context context) {
        closeRelay();
        if (foreground != null) context.stopService(new Intent(context, RelayService.class));
    }

    /**
     * Stops only while the address is still the active one, so a stale session can't stop a newer
     * relay.
     */
    static synchronized void stop(Context context, String address) {
        if (active != null && active.address().equals(address)) stop(context);
    }

    static synchronized boolean owns(String address) {
        return active != null && active.address().equals(address);
    }

    /**
     * Throws when a newer relay has replaced this address since the caller obtained it.
     */
    static synchronized String castAddress(String address) throws IOException {
        if (!owns(address)) throw new IOException("播放会话已变化");
        return active.castAddress();
    }

    static synchronized long downloadedBytes() { return active == null ? 0 : active.downloadedBytes(); }
    static synchronized long fileSize() { return active == null ? 0 : active.fileSize(); }
    static synchronized long[] statistics() {
        return active == null ? new long[7] : active.statistics();
    }

    static synchronized String summary() {
        return active == null ? "本机通道：未运行或已停止" : active.summary();
    }

    static synchronized void closeRelay() {
        if (active != null) { active.close(); active = null; }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "视频播放通道", NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, OfflineActivity.class);
        // Tapping the notification opens OfflineActivity.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("115 视频播放通道")
                .setContentText("正在播放影片，返回后自动关闭")
                .setContentIntent(pending).setOngoing(true).build();
        startForeground(NOTIFICATION_ID, notification);
        synchronized (RelayService.class) { foreground = this; }
        DeviceRun.flag("relayForegroundReady", true);
        handler.postDelayed(expiry, 60_000L);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ResultReceiver ready = intent == null ? null : intent.getParcelableExtra("ready");
        boolean reportedRelayReady;
        synchronized (RelayService.class) {
            // Reports 1 only when the relay this start was issued for is still active; a later
            // prepare turns it into 0.
            if (active == null || intent == null || !active.address().equals(intent.getStringExtra("relay"))) {
                reportedRelayReady = false;
            } else {
                reportedRelayReady = true;
            }
        }
        if (ready != null) {
            ready.send(reportedRelayReady ? 1 : 0, null);
        }
        synchronized (RelayService.class) {
            // A start that finds no active relay stops the service at once.
            if (active == null) {
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        synchronized (RelayService.class) {
            // Only the instance recorded as foreground clears it and closes the relay.
            if (foreground == this) { foreground = null; closeRelay(); }
        }
        DeviceRun.flag("relayForegroundReady", false);
        stopForeground(true);
        super.onDestroy();
    }
}
