/*
 * Robolectric tests that run the app from the page's side. launch() builds MainActivity, takes the
 * Page shadow of ScreenCaptureService.webView and the object the page reaches as "Android";
 * share() carries the page's start request through the consent result into a started service. Each
 * test then reads the scripts the page received in Page.calls, the foreground notification or the
 * overlay view. Screens come from Screen.show and phone audio from PlaybackCapture.play. The
 * service's replies come from background loopers or an audio thread, so calls are read only after
 * Page.settle() or awaitCall().
 */
package com.landanix.meetingapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import phone.Page;
import phone.PlaybackCapture;
import phone.Projection;
import phone.Screen;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The && guard makes each script do nothing when the page has not defined the handler.
     */
    static final String AUDIO_ON = "window.onSysAudioState&&window.onSysAudioState(true)";
    static final String AUDIO_OFF = "window.onSysAudioState&&window.onSysAudioState(false)";
    ActivityController<MainActivity> ac;
    MainActivity page;
    Page calls;
    /**
     * JUnit builds a new test instance for every test method, so started and stopped never carry
     * over between tests.
     */
    Projection projection = new Projection();
    ServiceController<ScreenCaptureService> sc;

    /** A service left running would send its frames and audio to the next test's page. */
    @After public void release() { ScreenCaptureService.stopCapture(); }

    void launch() {
        // setup() runs onCreate through onResume, so ScreenCaptureService.webView is already set
        // when the next line reads it.
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        // Page is the WebView shadow here, so the extracted shadow records every script the app
        // evaluates.
        calls = Shadow.extract(ScreenCaptureService.webView);
        // The registered interface is the activity itself, and calling it mirrors what the page
        // does through window.Android.
        page = (MainActivity) calls.getJavascriptInterface("Android");
    }

    /** The page asks to share, the consent screen answers, the started service runs. */
    ScreenCaptureService share(int result, Intent data) {
        // startCapture() goes through runOnUiThread, which runs at once on the main thread, so the
        // consent intent is already recorded.
        launch(); page.startCapture();
        Intent consent = shadowOf(ac.get()).getNextStartedActivityForResult().intent;
        // This reaches onActivityResult, which only records the service start; the next line
        // builds and runs the service from that recorded intent.
        shadowOf(ac.get()).receiveResult(consent, result, data);
        // The service gets flags 0 and startId 1.
        sc = Robolectric.buildService(ScreenCaptureService.class, shadowOf(ac.get().getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Lets the service's background work post its result script to the page.
        Page.settle();
        return sc.get();
    }

    /**
     * A grant carries this test's projection binder, so projection.started and projection.stopped
     * show what the service did with it.
     */
    ScreenCaptureService share() { return share(Activity.RESULT_OK, projection.grant()); }

    /**
     * Settles first, so frames still waiting on a background looper are counted.
     */
    List<String> frames() { Page.settle(); return calls.calls.stream().filter(c -> c.contains("onScreenFrame(")).collect(Collectors.toList()); }

    /**
     * The left half (x 0 to 159) takes the left colour and the right half the right colour, so
     * both edges of the frame can be checked.
     */
    static Bitmap screen(int left, int right) {
        Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888); b.eraseColor(left);
        for (int y = 0; y < 470; y++) for (int x = 160; x < 320; x++) b.setPixel(x, y, right);
        return b;
    }

    static void assertNear(int expected, int actual) {
        // Sums the channel differences and allows up to 39 to cover scaling and JPEG error. Red
        // (255,0,0) against (240,10,5) gives 15+10+5=30 and passes. The failure message shows the
        // actual colour in hex.
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
            + Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /** Waits for the audio thread's next call that starts with prefix. */
    String awaitCall(String prefix) throws InterruptedException {
        // Up to 300 rounds with 10 ms sleeps, about 3 s before it fails.
        for (int i = 0; i < 300; i++) {
            // Runs anything the audio thread posted to the main looper before the list is
            // searched.
            shadowOf(Looper.getMainLooper()).idle();
            // Searches the whole list rather than only new calls, so the prefix must not match an
            // earlier call in the same test.
            for (String c : calls.calls) if (c.startsWith(prefix)) return c;
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + calls.calls);
    }

    TextView overlay() {
        WindowManager wm = (WindowManager) ac.get().getSystemService(Activity.WINDOW_SERVICE);
        List<android.view.View> v = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        // The first TextView the window manager holds is the overlay; null means no overlay is
        // shown.
        return v.stream().filter(x -> x instanceof TextView).map(x -> (TextView) x).findFirst().orElse(null);
    }

    static void touch(TextView v, int action, float x, float y) {
        // Coordinates are relative to the view, and down time equals event time.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test public void launchLoadsThePageIntoTheServicesWebView() throws Exception {
        launch();
        assertEquals(ac.get().getString(R.string.page_url), calls.getLastLoadedUrl());
        assertTrue(calls.getLastLoadedUrl().startsWith("http://localhost"));
        assertSame(ScreenCaptureService.webView, ((ViewGroup) ac.get().findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(ScreenCaptureService.webView.getSettings().getJavaScriptEnabled());
        assertEquals(34, ac.get().getApplicationInfo().targetSdkVersion);
        ServiceInfo si = ac.get().getPackageManager().getServiceInfo(new ComponentName(ac.get(), ScreenCaptureService.class), 0);
        // The manifest must declare the media projection service type, because the service is
        // started as a foreground service that captures the screen.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, si.getForegroundServiceType());
        assertFalse(si.exported);
    }

    @Test public void startSharingReportsSuccessAndGoesForeground() {
        ScreenCaptureService s = share();
        assertTrue(calls.calls.contains("window.onScreenResult&&window.onScreenResult(true,'')"));
        assertTrue(projection.started);
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("qyhy_screen", n.getChannelId());
        assertEquals("企业会议", n.extras.getString(Notification.EXTRA_TITLE));
        // Overlays are not allowed in this test, so a granted share opens the overlay settings.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(ac.get()).getNextStartedActivity().getAction());
    }

    @Test public void refusedConsentReportsFailureAndStops() {
        ScreenCaptureService s = share(Activity.RESULT_CANCELED, null);
        // The refusal is the first call, and only its prefix is checked because the message after
        // false can vary.
        assertTrue(calls.calls.toString(), calls.calls.get(0).startsWith("window.onScreenResult&&window.onScreenResult(false,'"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void framesMirrorTheScreenAndSkipAnUnchangedOne() throws Exception {
        share();
        Screen.show(screen(Color.RED, Color.BLUE));
        List<String> f = frames(); assertEquals(1, f.size());
        String c = f.get(0); assertTrue(c.startsWith("window.onScreenFrame&&window.onScreenFrame('data:image/jpeg;base64,"));
        // The payload runs from the comma after "base64" to just before the closing "')".
        byte[] jpeg = Base64.decode(c.substring(c.indexOf(',') + 1, c.length() - 2), Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The reader's rows are 1088 pixels wide, so the right edge shows only if the padding is cropped.
        assertEquals(1080, b.getWidth()); assertEquals(1586, b.getHeight());
        // Row 793 is half of 1586; column 0 must be red and column 1079 blue.
        assertNear(Color.RED, b.getPixel(0, 793)); assertNear(Color.BLUE, b.getPixel(1079, 793));
        // With 150 ms between the shows, the identical screen adds no frame and the changed one
        // does, so the skip depends on content.
        Thread.sleep(150);
        Screen.show(screen(Color.RED, Color.BLUE));
        assertEquals(1, frames().size());
        Thread.sleep(150);
        Screen.show(screen(Color.GREEN, Color.BLUE));
        assertEquals(2, frames().size());
    }

    @Test public void pageTogglesThePhonesAudio() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        share(); page.toggleAudio(); Page.settle();
        assertTrue(calls.calls.contains(AUDIO_ON));
        // Bytes count up and wrap every 256, so any reordering or loss changes the decoded array.
        byte[] pcm = new byte[4000]; for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) i;
        PlaybackCapture.play(pcm);
        String chunk = awaitCall("window.onSysAudio&&window.onSysAudio('");
        // 38 is the length of the "window.onSysAudio&&window.onSysAudio('" prefix, and the assert
        // expects all 4000 bytes in one call.
        assertArrayEquals(pcm, Base64.decode(chunk.substring(38, chunk.length() - 2), Base64.DEFAULT));
        page.toggleAudio(); Page.settle();
        assertEquals(AUDIO_OFF, calls.calls.get(calls.calls.size() - 1));
    }

    @Test public void audioWithoutMicrophonePermissionIsRefused() {
        share(); page.toggleAudio(); Page.settle();
        List<String> c = calls.calls;
        // Without RECORD_AUDIO the page gets the error and then the off state, in that order, as
        // its last two calls.
        assertEquals("window.onSysAudioError&&window.onSysAudioError('请先允许麦克风权限')", c.get(c.size() - 2));
        assertEquals(AUDIO_OFF, c.get(c.size() - 1));
    }

    @Test public void overlayTapTogglesAudioAndDragMovesIt() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Overlays are allowed before sharing, so the overlay appears as soon as the service runs.
        ShadowSettings.setCanDrawOverlays(true);
        share();
        TextView v = overlay();
        assertEquals("🔇 共享手机声音", v.getText().toString());
        // A down and an up only 2 px apart count as a tap.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10); touch(v, MotionEvent.ACTION_UP, 12, 12); Page.settle();
        assertEquals("🔊 声音共享中 · 点我关闭", v.getText().toString());
        assertTrue(calls.calls.contains(AUDIO_ON));
        int x = ((WindowManager.LayoutParams) v.getLayoutParams()).x, n = calls.calls.size();
        // A 50 px drag moves the window x by exactly 50, adds no calls to the page and leaves the
        // label alone.
        touch(v, MotionEvent.ACTION_DOWN, 10, 10); touch(v, MotionEvent.ACTION_MOVE, 60, 10); touch(v, MotionEvent.ACTION_UP, 60, 10);
        assertEquals(x + 50, ((WindowManager.LayoutParams) v.getLayoutParams()).x);
        assertEquals(n, calls.calls.size());
        assertEquals("🔊 声音共享中 · 点我关闭", v.getText().toString());
    }

    @Test public void overlayShowsOnResumeOnceAllowedLate() {
        share(); assertNull(overlay());
        ShadowSettings.setCanDrawOverlays(true);
        // The resume runs onResume, which calls refreshOverlay for the share already running.
        ac.pause().resume();
        assertEquals("🔇 共享手机声音", overlay().getText().toString());
    }

    @Test public void notificationActionTogglesAudioAndFollowsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        share();
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertEquals("正在共享屏幕", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("共享手机声音", n.actions[0].title);
        n.actions[0].actionIntent.send();
        // The action's PendingIntent only records a service start, so it is delivered to the same
        // running service with startId 2.
        sc.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2); Page.settle();
        assertTrue(calls.calls.contains(AUDIO_ON));
        NotificationManager nm = (NotificationManager) sc.get().getSystemService(Activity.NOTIFICATION_SERVICE);
        // The service updates notification 1001 in place to follow the audio state.
        n = shadowOf(nm).getNotification(1001);
        assertEquals("正在共享屏幕 · 声音已共享", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("关闭共享声音", n.actions[0].title);
    }

    @Test public void stopReleasesEverythingAndStopsTheService() {
        ShadowSettings.setCanDrawOverlays(true);
        ScreenCaptureService s = share(); assertNotNull(overlay());
        page.stopCapture();
        assertTrue(projection.stopped); assertNull(overlay());
        assertTrue(shadowOf(s).isStoppedBySelf());
        // After stopping, screens shown on the phone reach no display, so no frames arrive.
        Screen.show(screen(Color.RED, Color.BLUE)); assertEquals(0, frames().size());
    }

    @Test public void systemStopReleasesEverythingAndStopsTheService() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        ScreenCaptureService s = share(); assertNotNull(overlay());
        // projection.stop() calls the service's onStop callback, as the system does, and cleanup
        // must match a stop started by the page.
        projection.stop(); Page.settle();
        assertNull(overlay()); assertTrue(shadowOf(s).isStoppedBySelf());
        Screen.show(screen(Color.RED, Color.BLUE)); assertEquals(0, frames().size());
    }

    @Test public void restartWithoutIntentStops() {
        ScreenCaptureService s = Robolectric.buildService(ScreenCaptureService.class).create().get();
        // A restart with a null intent has no consent result, so the service returns
        // START_NOT_STICKY and stops itself.
        assertEquals(android.app.Service.START_NOT_STICKY, s.onStartCommand(null, 0, 1));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}
