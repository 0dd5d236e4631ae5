/*
 * Mirrors the device screen and, optionally, the phone's playback audio into a WebView page by
 * calling page-side JavaScript callbacks. onStartCommand turns the projection grant into a
 * MediaProjection and a VirtualDisplay that feeds an ImageReader. Each frame passes through a
 * background handler that throttles it, skips unchanged frames, scales it, JPEG-encodes it and
 * base64-encodes it. Audio runs on its own thread and sends 16-bit stereo PCM chunks. A draggable
 * overlay, the notification action and the static methods all route into toggleAudio.
 * releaseCapture tears everything down and can be called repeatedly.
 */
package com.landanix.meetingapp;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A foreground service whose running instance is kept in a static field, so static methods called
 * from elsewhere can reach it; all page communication goes through the static webView.
 */
public class ScreenCaptureService extends Service {
    public static final String ACTION_TOGGLE_AUDIO = "com.landanix.meeting.TOGGLE_AUDIO";
    /**
     * Frames and events are dropped while this is null, because js checks it before posting.
     */
    public static WebView webView;
    private static ScreenCaptureService instance;

    /**
     * Width of the capture surface when the display is held in portrait (or its height in
     * landscape); the other side follows the display's aspect ratio.
     */
    private static final int CAPTURE_W = 1080;
    private static final int SAMPLE_RATE = 44100;
    private static final int FPS_INTERVAL_MS = 85;
    /**
     * At 44100 Hz, stereo and 2 bytes per sample, one second is 176400 bytes, so each chunk holds
     * 100 ms of audio.
     */
    private static final int CHUNK_BYTES = 17640;
    /**
     * Lower JPEG quality for full-width frames (at least 1000 px) and slightly higher for frames
     * already scaled down to 720.
     */
    private static final int QUALITY_HQ = 64;
    private static final int QUALITY_SD = 68;

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private HandlerThread handlerThread;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private View overlayView;
    private WindowManager wm;
    /**
     * Written on the main thread and read by refreshOverlay; it is volatile because releaseCapture
     * and startCapture may run on different threads.
     */
    private volatile boolean capturing = false;

    /**
     * Capture size, recalculated by initCaptureSize on every start; both values are kept even.
     */
    private int W = CAPTURE_W, H = 1920;
    /**
     * Zero means frames are encoded at capture width W; 720 is set by adaptQuality when encoding
     * is slow.
     */
    private int outW = 0;
    private final Paint scalePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final ByteArrayOutputStream bos = new ByteArrayOutputStream(512 * 1024);
    /**
     * The 8x8 colour sample of the last frame that reached isStaticFrame, used for change
     * detection.
     */
    private int[] prevSample = null;
    /**
     * Time the last frame was allowed past the static check, which guarantees a frame at least
     * every 1500 ms.
     */
    private long lastForceTs = 0;
    /**
     * Minimum gap in milliseconds between processed frames; it is read by the capture handler and
     * changed by adaptQuality.
     */
    private volatile int dynInterval = FPS_INTERVAL_MS;
    private int slowCount = 0, fastCount = 0;
    private volatile boolean audioEnabled = false;
    /**
     * Cached bitmaps, reused between frames to avoid allocation; they are recreated only when the
     * size changes and recycled in releaseCapture.
     */
    private Bitmap reuseBmp = null;
    private Bitmap scaleBmp = null;
    private Bitmap cropBmp = null;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate(); instance = this; createChannel();
        Notification n = buildNotification();
        // On API 34 and higher the service type is passed, so the service is already in the
        // foreground with the media-projection type before onStartCommand asks for the projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1001, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else startForeground(1001, n);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted the service with no projection grant, so it
        // stops itself.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // Sent by the notification action; it only flips audio and leaves any running capture
        // untouched.
        if (ACTION_TOGGLE_AUDIO.equals(intent.getAction())) { toggleAudio(); return START_NOT_STICKY; }
        // Any earlier session is torn down first, so a second grant replaces the projection
        // instead of leaking it.
        releaseCapture();
        int code = intent.getIntExtra("code", 0);
        Intent data = intent.getParcelableExtra("data");
        try {
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            projection = mpm.getMediaProjection(code, data);
            // Success is reported before the overlay is shown, because showOverlay may quietly do
            // nothing without overlay permission.
            startCapture(); js("window.onScreenResult&&window.onScreenResult(true,'')");
            showOverlay();
        } catch (Exception e) { js("window.onScreenResult&&window.onScreenResult(false,'" + esc(e.getMessage()) + "')"); stopSelf(); }
        return START_NOT_STICKY;
    }

    // ── 屏幕捕获 ─────────────────────────────────────
    private void releaseCapture() {
        // Audio is stopped before the projection, since the playback-capture AudioRecord was built
        // from it; every exception is swallowed, so the method can run on partly built state.
        try {
            capturing = false; stopAudio();
            if (virtualDisplay != null) { virtualDisplay.release(); virtualDisplay = null; }
            if (imageReader != null) { imageReader.close(); imageReader = null; }
            // The capture thread is waited for, so it no longer draws into the bitmaps recycled
            // below.
            if (handlerThread != null) { handlerThread.quitSafely(); try { handlerThread.join(); } catch (InterruptedException ie) {} handlerThread = null; }
            if (projection != null) { projection.stop(); projection = null; }
            // Bitmaps are nulled after recycling so imageToBitmap and scaleTo allocate fresh ones
            // next session.
            if (reuseBmp != null && !reuseBmp.isRecycled()) { reuseBmp.recycle(); }
            if (cropBmp != null && !cropBmp.isRecycled()) { cropBmp.recycle(); }
            if (scaleBmp != null && !scaleBmp.isRecycled()) { scaleBmp.recycle(); }
            reuseBmp = null; cropBmp = null; scaleBmp = null;
            removeOverlay();
        } catch (Exception e) {}
    }

    /**
     * Must run after projection is set; it resets every adaptive counter so a new session starts
     * at full width and the default interval.
     */
    private void startCapture() {
        initCaptureSize(); prevSample = null; lastForceTs = 0; dynInterval = FPS_INTERVAL_MS; slowCount = 0; fastCount = 0; outW = 0;
        // Three buffers let the reader hold a new frame while one is still being encoded;
        // acquireLatestImage then discards the older ones.
        imageReader = ImageReader.newInstance(W, H, PixelFormat.RGBA_8888, 3);
        handlerThread = new HandlerThread("qyhy-capture"); handlerThread.start();
        Handler bgH = new Handler(handlerThread.getLooper());
        // A one-element array so the lambda can update the time of the last processed image.
        final long[] last = {0};
        imageReader.setOnImageAvailableListener(reader -> {
            Image image = null;
            try {
                image = reader.acquireLatestImage();
                if (image == null) return;
                // Throttle: with dynInterval 85, an image arriving 60 ms after the last accepted
                // one is closed unprocessed; the timestamp is updated before the static check, so
                // skipped static frames also use up the slot.
                long now = System.currentTimeMillis(); if (now - last[0] < dynInterval) return; last[0] = now;
                Bitmap src = imageToBitmap(image); if (src == null) return;
                // Unchanged frames are dropped only while less than 1500 ms has passed since the
                // last sent frame, so a still screen is still refreshed about every 1.5 s.
                if (isStaticFrame(src) && now - lastForceTs < 1500) return;
                // When outW is 720 and the capture is 1080 wide, the frame is redrawn into
                // scaleBmp; src then points to that shared bitmap.
                lastForceTs = now; long encodeStart = System.currentTimeMillis(); int tw = outW > 0 ? outW : W; if (tw != src.getWidth()) src = scaleTo(src, tw); if (src == null) return;
                bos.reset(); int q = tw >= 1000 ? QUALITY_HQ : QUALITY_SD; src.compress(Bitmap.CompressFormat.JPEG, q, bos);
                // Only the JPEG compression time is measured and passed on, not the scaling time.
                adaptQuality(System.currentTimeMillis() - encodeStart); if (bos.size() == 0) return;
                // The whole frame travels as a data URL string through evaluateJavascript on the
                // WebView's thread.
                js("window.onScreenFrame&&window.onScreenFrame('data:image/jpeg;base64," + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP) + "')");
            } catch (Exception e) {} finally { if (image != null) image.close(); }
        }, bgH);
        // Android 14 and later refuse to capture until a callback is registered. A stop by the
        // system tears this session down; releaseCapture's own stop finds projection moved on.
        final MediaProjection mp = projection;
        projection.registerCallback(new MediaProjection.Callback() {
            @Override public void onStop() { if (projection == mp) { releaseCapture(); stopSelf(); } }
        }, new Handler(getMainLooper()));
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Auto-mirror makes the virtual display copy the default screen at size W x H into the
        // reader's surface; callbacks arrive on bgH.
        virtualDisplay = projection.createVirtualDisplay("qyhy-screen", W, H, dm.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, bgH);
        capturing = true;
    }

    /**
     * Adjusts output width and frame interval from the encode time encodeMs in milliseconds.
     */
    private void adaptQuality(long encodeMs) {
        // Only consecutive runs count: a single medium encode time (34 to 72 ms) resets both
        // counters.
        if (encodeMs > 72) { slowCount++; fastCount = 0; } else if (encodeMs < 34) { fastCount++; slowCount = 0; } else { slowCount = 0; fastCount = 0; }
        // Three slow encodes in a row (over 72 ms) drop to 720 px; forty fast ones in a row (under
        // 34 ms) restore full width, so switching back up is deliberately harder.
        if (slowCount >= 3 && outW == 0) { outW = 720; slowCount = 0; js("window.onStreamQuality&&window.onStreamQuality('smooth')"); }
        else if (fastCount >= 40 && outW > 0) { outW = 0; fastCount = 0; js("window.onStreamQuality&&window.onStreamQuality('hd')"); }
        // One encode over 110 ms stretches the interval to 130 ms; the next normal one restores 85
        // ms.
        dynInterval = encodeMs > 110 ? 130 : FPS_INTERVAL_MS;
    }

    private void initCaptureSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dw = Math.max(1, dm.widthPixels), dh = Math.max(1, dm.heightPixels);
        // A 1080x2340 portrait display gives W 1080 and H min(2400, 2340) = 2340; a 2400x1080
        // landscape one gives H 1080 and W min(1920, 2400) = 1920.
        if (dh >= dw) { W = CAPTURE_W; H = Math.min(2400, Math.round(CAPTURE_W * dh / (float) dw)); }
        else { H = CAPTURE_W; W = Math.min(1920, Math.round(CAPTURE_W * dw / (float) dh)); }
        // Rounds each side down to an even number, for example 2341 to 2340, with 2 as the floor.
        W = Math.max(2, (W / 2) * 2); H = Math.max(2, (H / 2) * 2);
    }

    /**
     * Draws src into the shared scaleBmp at width tw, keeping the aspect ratio and an even height;
     * it returns null on any failure.
     */
    private Bitmap scaleTo(Bitmap src, int tw) {
        try {
            // For a 1080x2340 source and tw 720, th = round(720*2340/1080) = 1560, which is
            // already even.
            int th = Math.max(2, (Math.round(tw * src.getHeight() / (float) src.getWidth()) / 2) * 2);
            if (scaleBmp == null || scaleBmp.isRecycled() || scaleBmp.getWidth() != tw || scaleBmp.getHeight() != th) { if (scaleBmp != null && !scaleBmp.isRecycled()) scaleBmp.recycle(); scaleBmp = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888); }
            Canvas c = new Canvas(scaleBmp);
            c.drawBitmap(src, null, new Rect(0,0,tw,th), scalePaint); return scaleBmp;
        } catch (Exception e) { return null; }
    }

    /**
     * Samples an 8x8 grid of pixels and compares the RGB channels (alpha ignored) with the
     * previous sample; it always stores the new sample, even when the result is false.
     */
    private boolean isStaticFrame(Bitmap b) {
        final int G = 8; int[] cur = new int[G*G]; int bw = b.getWidth(), bh = b.getHeight();
        for (int y=0;y<G;y++) for (int x=0;x<G;x++) cur[y*G+x] = b.getPixel(x*bw/G, y*bh/G);
        // 64 samples times 3 channels, so a total below 1200 means an average change under about 6
        // per channel value; the first frame or a grid-size change always counts as changed.
        boolean s=false; if (prevSample!=null && prevSample.length==cur.length) { int d=0; for (int i=0;i<cur.length;i++) d+=Math.abs(((cur[i]>>16)&255)-((prevSample[i]>>16)&255))+Math.abs(((cur[i]>>8)&255)-((prevSample[i]>>8)&255))+Math.abs((cur[i]&255)-(prevSample[i]&255)); s=d<1200; }
        prevSample=cur; return s;
    }

    /**
     * Converts the reader's RGBA plane into a bitmap, removing row padding when the row stride is
     * wider than the image.
     */
    private Bitmap imageToBitmap(Image image) {
        try {
            Image.Plane[] planes = image.getPlanes(); ByteBuffer buf = planes[0].getBuffer();
            // pw is the padded width in pixels: with w 1080, pixelStride 4 and rowStride 4352, pw
            // = (4352 - 4320) / 4 + 1080 = 1088.
            int ps=planes[0].getPixelStride(), rs=planes[0].getRowStride(), w=image.getWidth(), h=image.getHeight(), pw=(rs-ps*w)/ps+w;
            if (reuseBmp==null || reuseBmp.isRecycled() || reuseBmp.getWidth()!=pw || reuseBmp.getHeight()!=h) { if (reuseBmp!=null&&!reuseBmp.isRecycled()) reuseBmp.recycle(); reuseBmp=Bitmap.createBitmap(pw,h,Bitmap.Config.ARGB_8888); }
            // copyPixelsFromBuffer needs the bitmap to match the buffer layout exactly, which is
            // why reuseBmp uses the padded width.
            reuseBmp.copyPixelsFromBuffer(buf); if (pw==w) return reuseBmp;
            if (cropBmp==null || cropBmp.isRecycled() || cropBmp.getWidth()!=w || cropBmp.getHeight()!=h) { if (cropBmp!=null&&!cropBmp.isRecycled()) cropBmp.recycle(); cropBmp=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888); }
            // Drawing at 0,0 into a bitmap that is only w wide crops off the padding columns on
            // the right.
            new Canvas(cropBmp).drawBitmap(reuseBmp, 0, 0, null); return cropBmp;
        } catch (OutOfMemoryError oom) { reuseBmp=null; return null; } catch (Exception e) { return null; }
    }

    // ── 共享音频 ─────────────────────────────────────
    public void toggleAudio() { setAudioEnabled(!audioEnabled); }

    /**
     * Whatever the outcome, the page, the overlay label and the notification are refreshed from
     * the final audioEnabled value.
     */
    private void setAudioEnabled(boolean enabled) {
        if (enabled) startAudio(); else stopAudio();
        js("window.onSysAudioState&&window.onSysAudioState(" + audioEnabled + ")");
        updateOverlayText(); updateNotification();
    }

    /**
     * Playback capture needs API 29, the live projection and the RECORD_AUDIO permission; each
     * failure is reported through failAudio instead of thrown.
     */
    private void startAudio() {
        if (audioEnabled) return;
        // The two checks share one message, so a missing projection is reported as an old system
        // version.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || projection == null) { failAudio("系统版本过低，无法共享声音"); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) { failAudio("请先允许麦克风权限"); return; }
        try {
            AudioPlaybackCaptureConfiguration cfg = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build();
            AudioFormat fmt = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build();
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            // Twice the minimum buffer, but never under 44100 bytes; a negative error code from
            // getMinBufferSize counts as 0.
            int bufSize = Math.max(minBuf > 0 ? minBuf * 2 : 0, SAMPLE_RATE);
            audioRecord = new AudioRecord.Builder().setAudioFormat(fmt).setBufferSizeInBytes(bufSize).setAudioPlaybackCaptureConfig(cfg).build();
            // A builder can return an uninitialised record rather than throwing, so the state is
            // checked before recording starts.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) { stopAudio(); failAudio("设备不支持声音捕获"); return; }
            audioRecord.startRecording(); audioEnabled = true;
            audioThread = new Thread(this::audioLoop, "qyhy-audio"); audioThread.start();
        } catch (Exception e) { stopAudio(); failAudio(e.getMessage()); }
    }

    /**
     * Runs on qyhy-audio until audioEnabled turns false, the record is cleared, or read fails or
     * returns an error code.
     */
    private void audioLoop() {
        byte[] buf = new byte[CHUNK_BYTES];
        while (audioEnabled) {
            AudioRecord ar = audioRecord; if (ar == null) break;
            int n; try { n = ar.read(buf, 0, buf.length); } catch (Exception e) { break; }
            // Only the n bytes actually read are encoded, so a short read sends a short chunk.
            if (n > 0) js("window.onSysAudio&&window.onSysAudio('" + Base64.encodeToString(buf, 0, n, Base64.NO_WRAP) + "')");
            else if (n < 0) break;
        }
    }

    /**
     * Clears the flag and the field before stopping, so the audio loop sees null or a stopped
     * record and exits; the thread itself is not joined.
     */
    private void stopAudio() {
        audioEnabled = false; AudioRecord ar = audioRecord; audioRecord = null;
        if (ar != null) { try { ar.stop(); } catch (Exception e) {} try { ar.release(); } catch (Exception e) {} }
        audioThread = null;
    }

    /**
     * Reports the state as off before the error, so the page never shows audio as on after a
     * failure.
     */
    private void failAudio(String msg) {
        audioEnabled = false;
        js("window.onSysAudioState&&window.onSysAudioState(false)");
        js("window.onSysAudioError&&window.onSysAudioError('" + esc(msg) + "')");
    }

    // ── 悬浮窗 ─────────────────────────────────────
    private void showOverlay() {
        // The overlay needs API 26 and overlay permission; if missing it is skipped, and
        // refreshOverlay can retry later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!Settings.canDrawOverlays(this)) return;
        if (overlayView != null) return;
        try {
            wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            TextView tv = new TextView(this); tv.setText(overlayText()); tv.setTextSize(13);
            tv.setTextColor(Color.WHITE); tv.setGravity(Gravity.CENTER);
            tv.setPadding(dp(16), dp(10), dp(16), dp(10));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#E61C2028")); bg.setCornerRadius(dp(24)); tv.setBackground(bg);
            // Not focusable, so the overlay never takes keyboard focus from the app underneath,
            // and it may extend past the screen edges.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
            // The position is absolute from the top-left corner, so the drag code can move it by
            // changing x and y.
            lp.gravity = Gravity.START | Gravity.TOP; lp.x = dp(12); lp.y = dp(140);
            tv.setOnTouchListener(new View.OnTouchListener() {
                float downX, downY; int downLpX, downLpY; boolean moved;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    switch (e.getAction()) {
                        // Remembers the finger position and the window position at the start so
                        // moves are applied as offsets.
                        case MotionEvent.ACTION_DOWN: downX=e.getRawX(); downY=e.getRawY(); downLpX=lp.x; downLpY=lp.y; moved=false; return true;
                        // Movement under 6 dp on both axes is treated as a tap; once past that,
                        // the window follows the finger for the rest of the gesture.
                        case MotionEvent.ACTION_MOVE: int dx=(int)(e.getRawX()-downX),dy=(int)(e.getRawY()-downY); if(Math.abs(dx)>dp(6)||Math.abs(dy)>dp(6))moved=true; if(moved){lp.x=downLpX+dx;lp.y=downLpY+dy;try{wm.updateViewLayout(tv,lp);}catch(Exception ex){}} return true;
                        // A release without a drag toggles audio, which also updates this label.
                        case MotionEvent.ACTION_UP: if(!moved) toggleAudio(); return true;
                    } return false;
                }
            });
            wm.addView(tv, lp); overlayView = tv;
        } catch (Exception e) { overlayView = null; }
    }

    /**
     * Label text depends only on audioEnabled, so callers must refresh it after every change.
     */
    private String overlayText() { return audioEnabled ? "🔊 声音共享中 · 点我关闭" : "🔇 共享手机声音"; }
    private void updateOverlayText() { if (overlayView instanceof TextView) try { ((TextView)overlayView).setText(overlayText()); } catch (Exception e) {} }
    /**
     * Nulls overlayView before removing it, so a second call does nothing.
     */
    private void removeOverlay() { View v=overlayView; overlayView=null; if(v!=null&&wm!=null) try{wm.removeView(v);}catch(Exception e){} wm=null; }
    /**
     * Converts dp to pixels using the current display density, for example 16 dp at density 2.75
     * gives 44 px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    // ── 通知 ─────────────────────────────────────
    private void createChannel() { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { NotificationChannel ch=new NotificationChannel("qyhy_screen","屏幕共享",NotificationManager.IMPORTANCE_LOW); ch.setDescription("企业会议屏幕共享服务"); NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(nm!=null) nm.createNotificationChannel(ch); } }
    /**
     * Rebuilt on every audio change; it uses the same channel id created in createChannel.
     */
    private Notification buildNotification() {
        Notification.Builder b = Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? new Notification.Builder(this,"qyhy_screen") : new Notification.Builder(this);
        b.setContentTitle("企业会议").setContentText(audioEnabled ? "正在共享屏幕 · 声音已共享" : "正在共享屏幕").setSmallIcon(android.R.drawable.ic_menu_camera).setOngoing(true);
        // The action sends ACTION_TOGGLE_AUDIO back to this service; request code 11 and
        // FLAG_UPDATE_CURRENT make each rebuild replace the same PendingIntent.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) { try { Intent ti = new Intent(this, ScreenCaptureService.class).setAction(ACTION_TOGGLE_AUDIO); PendingIntent tp = PendingIntent.getService(this, 11, ti, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); b.addAction(new Notification.Action.Builder(null, audioEnabled ? "关闭共享声音" : "共享手机声音", tp).build()); } catch (Exception e) {} }
        return b.build();
    }
    /**
     * Reuses id 1001 from startForeground, so the foreground notification is replaced rather than
     * a second one added.
     */
    private void updateNotification() { try { NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE); if(nm!=null) nm.notify(1001, buildNotification()); } catch(Exception e){} }

    // ── JS ─────────────────────────────────────
    private void js(String code) { if (webView!=null) webView.post(() -> webView.evaluateJavascript(code, null)); }
    /**
     * Makes text safe inside a single-quoted JavaScript string by escaping backslashes first, then
     * quotes, and turning newlines into spaces; null becomes empty.
     */
    private static String esc(String s) { return s==null?"":s.replace("\\","\\\\").replace("'","\\'").replace("\n"," "); }

    // ── 静态方法 ─────────────────────────────────────
    public static void stopCapture() { ScreenCaptureService s=instance; if(s==null) return; instance=null; s.releaseCapture(); s.stopSelf(); }
    /**
     * Does nothing when no service instance is running.
     */
    public static void toggleAudioStatic() { ScreenCaptureService s=instance; if(s!=null) s.toggleAudio(); }
    /**
     * Shows the overlay only while a capture is active and no overlay exists, for example after
     * overlay permission is granted late.
     */
    public static void refreshOverlay() { ScreenCaptureService s=instance; if(s!=null&&s.overlayView==null&&s.capturing) s.showOverlay(); }
    /**
     * Clears the static instance only if it still points here, so a newer instance is not dropped.
     */
    @Override public void onDestroy() { releaseCapture(); if(instance==this) instance=null; super.onDestroy(); }
}
