/*
 * Runs as a foreground service that puts thin overlay strips on the left and right screen edges. A
 * vertical drag on a strip changes the music stream volume or the system screen brightness.
 * onCreate reads preferences, builds the ongoing notification, creates one edge view per side with
 * its own TouchDispatcher, sizes the windows through updateLayoutParams and adds the enabled
 * edges. The static onEdgeTouch takes an edge index and a MotionEvent: it records the start on
 * ACTION_DOWN, maps drag distance to a level on ACTION_MOVE, and removes the value overlay on
 * ACTION_UP or ACTION_CANCEL. State is shared through public fields, and prefs, vibrator and
 * silencePlayer are static, so onCreate must run before any touch is handled.
 */
package com.privetro.edgeslider;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.listeners.LoopingPlayerListener;
import app.listeners.RestoreSliderTask;
import app.listeners.SliderRestoreReceiver;
import app.listeners.TouchDispatcher;
import app.listeners.TouchTimerTask;

import androidx.core.app.NotificationCompat;

import java.util.Timer;

import util.PrefsNameHelper;

public class EdgeSliderService extends Service {
    /**
     * Static so that the static onEdgeTouch can read it. It is assigned in onCreate.
     */
    public static SharedPreferences prefs;
    /**
     * When true, the next brightness touch-down rereads the maximum through loadBrightnessMax and
     * clears the flag.
     */
    public static boolean reloadBrightnessRange;
    public static NotificationChannel levelsChannel;
    public static Vibrator vibrator;
    /**
     * Recreated on each volume touch-down while the workaround is on. It is released and set to
     * null on touch-down and again at touch end.
     */
    public static MediaPlayer silencePlayer = new MediaPlayer();
    public boolean rightEdgeEnabled;
    public WindowManager.LayoutParams leftEdgeParams;
    public WindowManager.LayoutParams rightEdgeParams;
    public int screenHeight;
    public Toast toast;
    public int swipeThreshold;
    public boolean sysVolumeUi;
    /**
     * Level read at touch-down. Every move computes its target from this value and the total drag,
     * not from the previous move.
     */
    public int startLevel;
    public NotificationCompat.Builder notificationBuilder;
    public boolean canWriteSettings;
    public ImageView rightEdgeView;
    public View valueView;
    /**
     * Holds -1 from touch-down until the first vibration, so the first level change in a gesture
     * vibrates.
     */
    public int lastVibratedLevel;
    public ImageView leftEdgeView;
    /**
     * Raw-Y split point for edge modes 2 and 3. updateLayoutParams sets it to 54.5% of the screen
     * height.
     */
    public int edgeThresholdY;
    public int brightness;
    /**
     * With lastVolumeLevel, holds -1 at touch-down so the first computed level is applied. A later
     * move that yields the same level returns early.
     */
    public int lastBrightnessLevel;
    public int lastVolumeLevel;
    public TextView valueText;
    public boolean volumeMode;
    public float touchStartX;
    public boolean vibrationEnabled;
    public AudioManager audioManager;
    public int maxVolume;
    public WindowManager.LayoutParams fullScreenParams;

    public int maxBrightness;
    public boolean leftEdgeEnabled;

    /**
     * A new timer is created on each touch-down and cancelled at touch end.
     */
    public Timer timer;
    public boolean exponentialBrightness;
    public boolean gesturesDisabled;
    public SliderRestoreReceiver touchTimerReceiver;
    /**
     * Set during a move by a wide horizontal swipe. The edge window is removed only at touch end,
     * when this flag is checked and cleared.
     */
    public boolean disabledForTimeout;
    /**
     * Per-edge mode, index 0 for left and 1 for right: 0 volume, 1 brightness, 2 and 3 split by
     * touch height.
     */
    public final int[] edgeModes = new int[2];
    public final int[] edgeOffsetIndices = new int[2];
    /**
     * Fractions of screen height added to the 0.09 base top margin when the edge windows are
     * placed.
     */
    public final float[] edgeOffsets = {0.00f, 0.18f, -0.02f, 0.36f};
    /**
     * True while an edge is removed after a swipe. It picks the notification icon and keeps
     * onConfigurationChanged from updating that view.
     */
    public final boolean[] edgeDisabled = new boolean[2];
    public WindowManager windowManager;
    public boolean volumeWorkaround = false;
    public float touchStartY;

    public ProgressBar valueProgress;
    public boolean showIndicator = false;

    /**
     * Set to true in onCreate. The lite icons, the single-edge limit and the forced mode 0 apply
     * only when it is false.
     */
    public boolean fullNotificationIcon;
    public boolean doubleWidth;

    /**
     * Preferences are reread on every ACTION_DOWN, so changed settings apply from the next touch
     * without restarting the service.
     */
    public static void onEdgeTouch(final EdgeSliderService edgeSliderService, final int i, final MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the edge windows sit at different
                // offsets, and the split threshold is measured from the screen top.
                edgeSliderService.touchStartX = motionEvent.getRawX();
                edgeSliderService.touchStartY = motionEvent.getRawY();
                edgeSliderService.exponentialBrightness = prefs.getBoolean("s_Bri_exponential", true);
                edgeSliderService.gesturesDisabled = prefs.getBoolean("s_GestureDisable", false);

                // edge mode: 0 volume, 1 brightness, 2 and 3 split by touch height
                switch (edgeSliderService.edgeModes[i]) {
                    case 0:
                        edgeSliderService.volumeMode = true;
                        break;

                    case 1:
                        edgeSliderService.volumeMode = false;
                        break;

                    case 2:
                        // upper part => vol; lower part => bri
                        edgeSliderService.volumeMode = edgeSliderService.touchStartY < edgeSliderService.edgeThresholdY;
                        break;
                    case 3:
                        // lower part => vol; upper part => bri
                        edgeSliderService.volumeMode = edgeSliderService.touchStartY > edgeSliderService.edgeThresholdY;
                        break;
                }

                // The system volume panel can be shown only when fullNotificationIcon is true and
                // the preference is on.
                edgeSliderService.sysVolumeUi = edgeSliderService.fullNotificationIcon && prefs.getBoolean("s_SysVolUI", false);
                edgeSliderService.vibrationEnabled = prefs.getBoolean("b_vibration", false);
                edgeSliderService.lastBrightnessLevel = -1;
                edgeSliderService.lastVolumeLevel = -1;
                edgeSliderService.lastVibratedLevel = -1;

                // Each mode has its own indicator preference, and both default to on.
                edgeSliderService.showIndicator = (edgeSliderService.volumeMode) ? prefs.getBoolean("s_Vol_indicator", true) : prefs.getBoolean("s_Bri_indicator", true);
                if (edgeSliderService.showIndicator)
                {
                    edgeSliderService.valueText = edgeSliderService.valueView.findViewById(R.id.tvUi);
                    edgeSliderService.valueProgress = edgeSliderService.valueView.findViewById(R.id.pbUi);
                    edgeSliderService.valueView.findViewById(R.id.tvIcon).setBackgroundResource((edgeSliderService.volumeMode) ? R.drawable.ic_vol : R.drawable.ic_bri);
                    // The overlay is added only here. Removal at touch end sits in a try because
                    // the view is not attached when the indicator is off.
                    edgeSliderService.windowManager.addView(edgeSliderService.valueView, edgeSliderService.fullScreenParams);
                }

                if (edgeSliderService.volumeMode) {

                    // The same stream as for the max and for setStreamVolume.
                    edgeSliderService.startLevel = edgeSliderService.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                    if (edgeSliderService.showIndicator)
                    {
                        final String num = Integer.toString(edgeSliderService.startLevel);
                        edgeSliderService.valueText.setText(num);
                        // Integer percentage. Example: level 7 of a maximum of 15 gives 700 / 15 =
                        // 46.
                        edgeSliderService.valueProgress.setProgress(edgeSliderService.startLevel * 100 / edgeSliderService.maxVolume);
                    }

                    // The assignment inside the condition stores the preference, so touch end
                    // knows whether there is a player to release.
                    if (edgeSliderService.volumeWorkaround = prefs.getBoolean("s_volumeWorkaround", false)) {
                        /* stop and release the previous silent player */
                        try {
                            // Frees any player left from an earlier touch before a new one is
                            // created. An IllegalStateException from the player is only logged.
                            if (silencePlayer != null) {
                                if (silencePlayer.isPlaying()) {
                                    silencePlayer.stop();
                                }
                                silencePlayer.release();
                                silencePlayer = null;
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        silencePlayer = MediaPlayer.create(edgeSliderService, R.raw.dummy_silence);
                        silencePlayer.start();
                        // When playback completes, control passes to LoopingPlayerListener.
                        silencePlayer.setOnCompletionListener(new LoopingPlayerListener());
                    }
                } else {
                    if (reloadBrightnessRange) { // reload the brightness range when flagged
                        EdgeSliderService.reloadBrightnessRange = false;
                        edgeSliderService.loadBrightnessMax();
                    }
                    // Reads the current system brightness, with 100 as the fallback, and clamps it
                    // to 1..maxBrightness. The lower bound keeps Math.log(startLevel) finite in
                    // exponential mode.
                    edgeSliderService.brightness = Settings.System.getInt(edgeSliderService.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
                    if (edgeSliderService.brightness < 1) {
                        edgeSliderService.brightness = 1;
                    } else if (edgeSliderService.brightness > edgeSliderService.maxBrightness) {
                        edgeSliderService.brightness = edgeSliderService.maxBrightness;
                    }
                    edgeSliderService.startLevel = edgeSliderService.brightness;

                    if (edgeSliderService.showIndicator)
                    {
                        edgeSliderService.valueText.setText(Integer.toString(edgeSliderService.startLevel));
                        edgeSliderService.valueProgress.setProgress(edgeSliderService.startLevel * 100 / edgeSliderService.maxBrightness);
                    }
                }
                if (edgeSliderService.toast != null) {
                    edgeSliderService.toast.cancel();
                }
                // If no ACTION_UP or ACTION_CANCEL cancels it first, TouchTimerTask runs after 10
                // s.
                edgeSliderService.timer = new Timer();
                edgeSliderService.timer.schedule(new TouchTimerTask(edgeSliderService), 10000L);
                break;

            case MotionEvent.ACTION_MOVE:
                // currentY is the upward distance since touch-down (positive when the finger moves
                // up). deltaX is the leftward distance.
                int nextBriOrVolLevel,currentY = (int) (edgeSliderService.touchStartY - motionEvent.getRawY()),deltaX = (int) (edgeSliderService.touchStartX - motionEvent.getRawX());

                if (Math.abs(currentY) > Math.abs(deltaX)) { //user moved finger more on vertical axis

                    // Drag as a fraction of screen height. It is negative for downward drags,
                    // which lower the level.
                    float ratio = ((float) currentY) / edgeSliderService.screenHeight;

                    if (edgeSliderService.volumeMode) {
                        // Linear mapping: a drag of about 1/2.8 (36%) of the screen height covers
                        // the whole range. Example: maximum 15, screen 2000 px, drag up 300 px:
                        // ratio 0.15, 0.15 × 15 × 2.8 = 6.3, so the level rises by 6.
                        nextBriOrVolLevel = edgeSliderService.startLevel + (int) (ratio * edgeSliderService.maxVolume * 2.80f);
                        if (nextBriOrVolLevel > edgeSliderService.maxVolume) {
                            nextBriOrVolLevel = edgeSliderService.maxVolume;
                        } else if (nextBriOrVolLevel < 0) {
                            nextBriOrVolLevel = 0;
                        }
                        // An unchanged level returns before the stream, indicator and vibration
                        // are touched.
                        if (edgeSliderService.lastVolumeLevel == nextBriOrVolLevel) {
                            return;
                        }
                        edgeSliderService.lastVolumeLevel = nextBriOrVolLevel;
                        // Flag 0 changes the volume silently.
                        edgeSliderService.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nextBriOrVolLevel, edgeSliderService.sysVolumeUi ? AudioManager.FLAG_SHOW_UI : 0);

                        final String num = Integer.toString(nextBriOrVolLevel);
                        if (edgeSliderService.showIndicator)
                        {
                            edgeSliderService.valueText.setText(num);
                            edgeSliderService.valueProgress.setProgress(nextBriOrVolLevel * 100 / edgeSliderService.maxVolume);
                        }

                        // Volume vibration needs both the preference and fullNotificationIcon. It
                        // fires on the first change, or when the level is more than 10% of the
                        // maximum away from the last vibrated level. Example: with a maximum of 15
                        // the gap must exceed 1.5, so the level must move by 2 or more.
                        if (edgeSliderService.vibrationEnabled && edgeSliderService.fullNotificationIcon &&
                                (edgeSliderService.lastVibratedLevel == -1 ||
                                        Math.abs(edgeSliderService.lastVibratedLevel - nextBriOrVolLevel) > edgeSliderService.maxVolume * 0.10
                                )
                        ) {
                            edgeSliderService.lastVibratedLevel = nextBriOrVolLevel;
                            vibrator.vibrate(20L);
                        }
                        // Returns so that the brightness code below never runs in volume mode.
                        return;
                    }

                    // canWriteSettings is read only in onCreate. Without it a brightness drag
                    // changes nothing, though the indicator was still added at touch-down.
                    if (!edgeSliderService.canWriteSettings) {
                        return;
                    }

                    if (edgeSliderService.exponentialBrightness) {
                        // Works in log space. startLevel becomes an exponent of maxBrightness,
                        // ratio × 3 is added, and the result is raised back. Example: maximum 255,
                        // start 16, ratio 0.1: log255(16) ≈ 0.5, plus 0.3 gives 255^0.8 ≈ 84.
                        nextBriOrVolLevel = (int) Math.pow(edgeSliderService.maxBrightness,
                                (Math.log(edgeSliderService.startLevel) / Math.log(edgeSliderService.maxBrightness)) + (3.00f * ratio));
                    } else {
                        nextBriOrVolLevel = edgeSliderService.startLevel + (int) (ratio * edgeSliderService.maxBrightness * 2.80f);
                    }
                    // Brightness is clamped to 1..maxBrightness, while volume may reach 0.
                    if (nextBriOrVolLevel > edgeSliderService.maxBrightness) {
                        nextBriOrVolLevel = edgeSliderService.maxBrightness;
                    } else if (nextBriOrVolLevel < 1) {
                        nextBriOrVolLevel = 1;
                    }
                    if (edgeSliderService.lastBrightnessLevel == nextBriOrVolLevel) {
                        return;
                    }
                    edgeSliderService.lastBrightnessLevel = nextBriOrVolLevel;
                    Settings.System.putInt(edgeSliderService.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, nextBriOrVolLevel);

                    if (edgeSliderService.showIndicator)
                    {
                        final String num = Integer.toString(nextBriOrVolLevel);
                        edgeSliderService.valueProgress.setProgress(nextBriOrVolLevel * 100 / edgeSliderService.maxBrightness);
                        edgeSliderService.valueText.setText(num);
                    }

                    // Unlike volume, brightness vibration does not depend on fullNotificationIcon.
                    // Example: with a maximum of 255 the level must move by more than 25.5, so 26
                    // or more.
                    if (edgeSliderService.vibrationEnabled &&
                        (edgeSliderService.lastVibratedLevel == -1 ||
                                Math.abs(edgeSliderService.lastVibratedLevel - nextBriOrVolLevel) > edgeSliderService.maxBrightness * 0.10
                        )
                    ) {
                        edgeSliderService.lastVibratedLevel = nextBriOrVolLevel;
                        vibrator.vibrate(20L);
                    }

                } else if (edgeSliderService.gesturesDisabled && !edgeSliderService.disabledForTimeout) {
                    /* User moved finger (relatively) horizontally, disable edge? */
                    if (Math.abs(deltaX) > edgeSliderService.swipeThreshold) {
                        // Example: on a 1080 px wide screen swipeThreshold is 540. Because of
                        // disabledForTimeout, only the first such swipe schedules a
                        // RestoreSliderTask.
                        edgeSliderService.disabledForTimeout = true;
                        new Timer().schedule(new RestoreSliderTask(edgeSliderService,i), 10000L);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cancels the touch-down timer, so TouchTimerTask does not fire for a gesture that
                // ended normally.
                edgeSliderService.timer.cancel();

                if (edgeSliderService.volumeWorkaround) {
                    try {
                        if (silencePlayer != null) {
                            if (silencePlayer.isPlaying()) {
                                silencePlayer.stop();
                            }
                            silencePlayer.release();
                            silencePlayer = null;
                        }
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    edgeSliderService.windowManager.removeView(edgeSliderService.valueView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (edgeSliderService.disabledForTimeout) {
                    edgeSliderService.disabledForTimeout = false;
                    // Takes the swiped edge's window off the screen until RestoreSliderTask,
                    // scheduled 10 s earlier in the gesture, restores it.
                    edgeSliderService.windowManager.removeView((i == 0) ? edgeSliderService.leftEdgeView : edgeSliderService.rightEdgeView);
                    vibrator.vibrate(20L);
                    if (edgeSliderService.toast != null) {
                        edgeSliderService.toast.cancel();
                    }
                    edgeSliderService.toast = Toast.makeText(edgeSliderService.getApplicationContext(), "EdgeSlider -" + ((i == 0) ? 'L' : 'R') + "- DISABLED for 10s ", Toast.LENGTH_SHORT);
                    edgeSliderService.toast.show();
                    // Marks the edge as disabled so that updateNotification shows a disabled icon
                    // and configuration changes skip this view.
                    edgeSliderService.edgeDisabled[i] = true;
                    edgeSliderService.updateNotification();
                }
                break;
        }
    }

    /**
     * Called from onCreate and on every configuration change, so every size is recomputed from the
     * current display. The params are rebuilt as new objects each time.
     */
    public final void updateLayoutParams() {
        doubleWidth = prefs.getBoolean("b_DoubleWidth", true);

        screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        final Point displaySize = new Point();
        windowManager.getDefaultDisplay().getRealSize(displaySize);
        final int screenWidth = displaySize.x;
        // Example: a 1080 × 2340 display gives 1080 / 33 = 32 px, doubled to 64 when doubleWidth
        // is on.
        final int edgeWidth = Math.min(screenHeight, screenWidth) / 33 * (doubleWidth ? 2 : 1);

        // Half the screen width, so a swipe that crosses more than half the screen can disable an
        // edge.
        swipeThreshold = (int) (0.5f * screenWidth);

        edgeThresholdY = (int) (screenHeight * 1.09f / 2.0f);

        // shorter edge when it is offset and has a single function
        final float padding = 0.90999997f - (((edgeOffsetIndices[0] != 0) && (edgeModes[0] <= 1)) ? 0.48f : 0.00f);

        // Example: screen height 2340 with offset index 1 and mode 0 gives padding 0.43 and a
        // height of 1006 px. Otherwise the padding is 0.91, giving 2129 px.
        leftEdgeParams = new WindowManager.LayoutParams(edgeWidth, (int) (screenHeight * padding),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        leftEdgeParams.gravity = Gravity.TOP | Gravity.LEFT;
        leftEdgeParams.x = 0;
        // Top margin is (offset + 0.09) of the screen height. Index 0 gives 9% and index 2 gives
        // 7%.
        leftEdgeParams.y = (int) ((edgeOffsets[edgeOffsetIndices[0]] + 0.09f) * screenHeight);

        // right edge
        final float paddingRight = 0.90999997f - (((edgeOffsetIndices[1] != 0) && (edgeModes[1] <= 1)) ? 0.48f : 0.00f);

        rightEdgeParams = new WindowManager.LayoutParams(edgeWidth, (int) (screenHeight * paddingRight),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        rightEdgeParams.gravity = Gravity.TOP | Gravity.LEFT;
        // Uses LEFT gravity like the left edge, so the window is pushed right by the screen width
        // minus its own width.
        rightEdgeParams.x = screenWidth - edgeWidth;
        rightEdgeParams.y = (int) ((edgeOffsets[edgeOffsetIndices[1]] + 0.09f) * screenHeight);

        // Full-screen window that holds the value indicator while a drag is in progress.
        fullScreenParams = new WindowManager.LayoutParams(screenWidth, screenHeight,
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        fullScreenParams.gravity = Gravity.CENTER;
        fullScreenParams.x = 0;
        fullScreenParams.y = 0;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * s_briRange is stored as a string. The value "0", which is also the default, means the
     * detected maximum is used, and 255 if none was detected.
     */
    public final void loadBrightnessMax() {
        maxBrightness = Integer.parseInt(prefs.getString("s_briRange", "0"));

        if (maxBrightness == 0) {
            maxBrightness = prefs.getInt("briRange_detected", 255);
        }
    }

    /**
     * The icon depends on which edges are enabled and which are disabled by a swipe.
     * startForeground is called again with the same id as in onCreate, which replaces the visible
     * notification.
     */
    public final void updateNotification() {
        // pick the notification icon for the enabled and disabled edges
        int notifIconRes;
        if (edgeDisabled[0] && edgeDisabled[1]) {
            notifIconRes = (!fullNotificationIcon) ?
                    R.drawable.notif_icon_lite_b_dis_b : R.drawable.notif_icon_b_dis_b;
        } else if (edgeDisabled[0]) {
            // When both edges are enabled this picks a two-edge icon, otherwise a single-edge
            // icon.
            notifIconRes = (leftEdgeEnabled && rightEdgeEnabled) ?
                    ((!fullNotificationIcon) ?
                            R.drawable.notif_icon_lite_b_dis_l : R.drawable.notif_icon_b_dis_l) :
                    ((!fullNotificationIcon) ?
                            R.drawable.notif_icon_lite_l_dis :
                            R.drawable.notif_icon_l_dis);
        } else if (edgeDisabled[1]) {
            notifIconRes = (leftEdgeEnabled && rightEdgeEnabled) ?
                    ((!fullNotificationIcon) ?
                            R.drawable.notif_icon_lite_b_dis_r : R.drawable.notif_icon_b_dis_r) :
                    ((!fullNotificationIcon) ?
                            R.drawable.notif_icon_lite_r_dis :
                            R.drawable.notif_icon_r_dis);
        } else {
            notifIconRes = (leftEdgeEnabled && rightEdgeEnabled) ?
                    ((!fullNotificationIcon) ?
                            R.drawable.notif_icon_lite_b : R.drawable.notif_icon_b) :
                    (leftEdgeEnabled ?
                            ((!fullNotificationIcon) ?
                                    R.drawable.notif_icon_lite_l : R.drawable.notif_icon_l) :
                            ((!fullNotificationIcon) ?
                                    R.drawable.notif_icon_lite_r : R.drawable.notif_icon_r));
        }

        notificationBuilder.setSmallIcon(notifIconRes);
        startForeground(80, notificationBuilder.build());
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only edges that are enabled and not swipe-disabled are updated, because updateViewLayout
        // needs a view that is currently attached.
        updateLayoutParams();
        if (leftEdgeEnabled && !edgeDisabled[0]) {
            windowManager.updateViewLayout(leftEdgeView, leftEdgeParams);
        }
        if (rightEdgeEnabled && !edgeDisabled[1]) {
            windowManager.updateViewLayout(rightEdgeView, rightEdgeParams);
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        final Context cx = getApplicationContext();

        // Fills the static field used by onEdgeTouch.
        prefs = cx.getSharedPreferences(PrefsNameHelper.getDefaultPrefsName(cx), MODE_PRIVATE);

        fullNotificationIcon = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Levels channel without vibration or sound
            levelsChannel = new NotificationChannel("ch_nrm", "Levels active", NotificationManager.IMPORTANCE_DEFAULT);
            levelsChannel.enableVibration(false);
            levelsChannel.setSound(null, null);

            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(levelsChannel);
            }
        }

        // Inflated once and reused. Each touch-down adds it and each touch end removes it.
        valueView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.value_ui, null);

        leftEdgeEnabled = prefs.getBoolean("b_edge_L", false);
        rightEdgeEnabled = prefs.getBoolean("b_edge_R", false);
        if (!fullNotificationIcon && leftEdgeEnabled && rightEdgeEnabled) {
            rightEdgeEnabled = false;
        }

        loadBrightnessMax();

        for (int idx = 0; idx < 2; idx++) {
            // Mode and offset keys come from MainActivity. Both default to 0: volume mode and no
            // offset.
            edgeModes[idx] = (!fullNotificationIcon) ? 0 : prefs.getInt(MainActivity.setPrefKeys[idx], 0);
            edgeOffsetIndices[idx] = (!fullNotificationIcon) ? 0 : prefs.getInt(MainActivity.edgePrefKeys[idx], 0);
        }

        final Intent pendingIntent = new Intent(this, MainActivity.class);
        pendingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The pending intent is immutable and reopens MainActivity from the notification.
        final PendingIntent notifPendingIntent = PendingIntent.getActivity(this, 0, pendingIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, "ch_nrm");

        int notifIconResId;
        // No edge can be swipe-disabled yet, so only the enabled flags pick the first icon.
        if (leftEdgeEnabled && rightEdgeEnabled) {
            notifIconResId = (!fullNotificationIcon) ? R.drawable.notif_icon_lite_b : R.drawable.notif_icon_b;
        } else {
            notifIconResId = (leftEdgeEnabled) ? ((!fullNotificationIcon) ? R.drawable.notif_icon_lite_l : R.drawable.notif_icon_l) : ((!fullNotificationIcon) ? R.drawable.notif_icon_lite_r : R.drawable.notif_icon_r);
        }
        notificationBuilder.setSmallIcon(notifIconResId);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // Below API 27 the large icon is scaled down to fit the size limits, keeping its aspect
        // ratio by taking the smaller ratio. Example: a 512 × 256 bitmap in 128 × 128 bounds uses
        // a scale of 0.25 and becomes 128 × 64. Math.max(1, …) prevents division by zero.
        if (largeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            // shrink the large icon to the maximum notification icon size
            Resources resources = notificationBuilder.mContext.getResources();
            int maxWidth = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_width);
            int maxHeight = resources.getDimensionPixelSize(R.dimen.compat_notification_large_icon_max_height);
            if (largeIcon.getWidth() > maxWidth || largeIcon.getHeight() > maxHeight) {
                double scale = Math.min((double) maxWidth / Math.max(1, largeIcon.getWidth()),
                        (double) maxHeight / Math.max(1, largeIcon.getHeight()));
                largeIcon = Bitmap.createScaledBitmap(largeIcon,
                        (int) Math.ceil(largeIcon.getWidth() * scale),
                        (int) Math.ceil(largeIcon.getHeight() * scale), true);
            }
        }
        notificationBuilder.setLargeIcon(largeIcon);
        CharSequence notifTxt = getString(R.string.app_name);
        // The title is cut to at most 5120 characters.
        if (notifTxt != null && notifTxt.length() > 5120)
            notifTxt = notifTxt.subSequence(0, 5120);
        notificationBuilder.setContentTitle(notifTxt);

        notificationBuilder.setOngoing(true);

        notificationBuilder.setNumber(0); // reset badge number
        notificationBuilder.setContentIntent(notifPendingIntent);

        // The service enters the foreground before any overlay views are added.
        startForeground(80, notificationBuilder.build());

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        leftEdgeView = new ImageView(this);
        leftEdgeView.setImageResource(R.drawable.rect_slider);
        rightEdgeView = new ImageView(this);
        rightEdgeView.setImageResource(R.drawable.rect_slider);

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // This maximum is used for every volume calculation and percentage in onEdgeTouch.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Read only once, so a permission granted later takes effect only after the service is
            // recreated.
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        /* each edge gets its own TouchDispatcher holding its edge index */
        final TouchDispatcher td1 = new TouchDispatcher(0, this);
        final TouchDispatcher td2 = new TouchDispatcher(1, this);

        leftEdgeView.setOnTouchListener(td1);
        rightEdgeView.setOnTouchListener(td2);

        updateLayoutParams();

        // Edge windows are added only if overlay drawing is allowed when the service is created.
        if (Settings.canDrawOverlays(this)) {
            if (leftEdgeEnabled) {
                windowManager.addView(leftEdgeView, leftEdgeParams);
            }
            if (rightEdgeEnabled) {
                windowManager.addView(rightEdgeView, rightEdgeParams);
            }
        }

        /* receiver for the touch timer and, with gesture disabling on, for restoring sliders */
        final IntentFilter touchExitFilter = new IntentFilter();
        touchExitFilter.addAction("touch_timer");
        // "restore_slider" is registered only when gesture disabling is on at creation, so turning
        // it on later does not add the action.
        gesturesDisabled = prefs.getBoolean("s_GestureDisable", false);
        if (gesturesDisabled) {
            touchExitFilter.addAction("restore_slider");
        }
        touchTimerReceiver = new SliderRestoreReceiver(this, td1);
        // Registered here and unregistered in onDestroy.
        registerReceiver(touchTimerReceiver, touchExitFilter);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        if (toast != null) {
            toast.cancel();
        }
        // Each removal is in its own try, because an edge that was never added or was
        // swipe-disabled is not attached.
        try {
            if (leftEdgeView != null) {
                windowManager.removeView(leftEdgeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (rightEdgeView != null) {
                windowManager.removeView(rightEdgeView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        unregisterReceiver(touchTimerReceiver);
        // Passing true also removes the ongoing notification.
        stopForeground(true);
    }
}
