/*
 * The launcher: shows the meeting page in a WebView, hands that WebView to ScreenCaptureService and
 * lets the page start and stop sharing and toggle the phone's audio through a JavaScript interface.
 */
package com.landanix.meetingapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private static final int REQ_CAPTURE = 1;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView w = new WebView(this); w.getSettings().setJavaScriptEnabled(true); w.getSettings().setDomStorageEnabled(true);
        // The page calls window.Android.startCapture(), stopCapture() and toggleAudio().
        w.addJavascriptInterface(this, "Android");
        setContentView(w); ScreenCaptureService.webView = w;
        w.loadUrl(getString(R.string.page_url));
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
            : new String[]{Manifest.permission.RECORD_AUDIO}, 2);
    }

    // A late overlay permission shows the overlay of a share already running.
    @Override protected void onResume() { super.onResume(); ScreenCaptureService.refreshOverlay(); }

    @JavascriptInterface public void startCapture() {
        runOnUiThread(() -> startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQ_CAPTURE));
    }
    @JavascriptInterface public void stopCapture() { runOnUiThread(ScreenCaptureService::stopCapture); }
    @JavascriptInterface public void toggleAudio() { runOnUiThread(ScreenCaptureService::toggleAudioStatic); }

    /**
     * Every answer goes to the service, which reports a refusal to the page and stops itself; after a
     * grant the user is sent to allow the overlay if it isn't allowed yet.
     */
    @Override protected void onActivityResult(int req, int code, Intent data) {
        if (req != REQ_CAPTURE) return;
        Intent i = new Intent(this, ScreenCaptureService.class).putExtra("code", code).putExtra("data", data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i); else startService(i);
        if (code == RESULT_OK && !Settings.canDrawOverlays(this))
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
    }
}
