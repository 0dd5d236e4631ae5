/*
 * Stand-in for the phone's media projection service and its consent screen, which Robolectric
 * lacks. grant() is what the consent screen hands back when the user allows a share: an Intent that
 * carries this projection's binder. The projection allows video and audio, tells its callback when
 * it is stopped, and records whether it was started and stopped.
 */
package phone;

import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Bundle;
import android.os.RemoteException;

public class Projection extends IMediaProjection.Stub {
    public volatile boolean started, stopped;
    private IMediaProjectionCallback callback;

    /** The consent screen's answer data for RESULT_OK. */
    public Intent grant() {
        Bundle b = new Bundle(); b.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", this);
        return new Intent().putExtras(b);
    }

    @Override public void start(IMediaProjectionCallback cb) {
        if (started) throw new IllegalStateException("Cannot start already started MediaProjection");
        started = true; callback = cb;
    }
    @Override public void stop() throws RemoteException {
        if (stopped) return;
        stopped = true; if (callback != null) callback.onStop();
    }
    @Override public boolean canProjectAudio() { return true; }
    @Override public boolean canProjectVideo() { return true; }
    @Override public boolean canProjectSecureVideo() { return false; }
    @Override public int applyVirtualDisplayFlags(int flags) { return flags; }
    @Override public void registerCallback(IMediaProjectionCallback cb) { callback = cb; }
    @Override public void unregisterCallback(IMediaProjectionCallback cb) { if (callback == cb) callback = null; }
    @Override public ActivityOptions.LaunchCookie getLaunchCookie() { return null; }
    @Override public int getTaskId() { return -1; }
    @Override public void setLaunchCookie(ActivityOptions.LaunchCookie c) {}
    @Override public void setTaskId(int id) {}
    @Override public boolean isValid() { return started && !stopped; }
    @Override public void notifyVirtualDisplayCreated(int displayId) {}
}
