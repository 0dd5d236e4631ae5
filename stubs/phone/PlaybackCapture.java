/*
 * Stand-in for the phone's playback-audio capture, which Robolectric lacks (no audio policy
 * service). An AudioRecord built with an AudioPlaybackCaptureConfiguration comes out initialised and
 * records what play() is given, as the mix of the apps playing on the phone; while nothing plays, a
 * read waits up to 100 ms and returns nothing.
 */
package phone;

import android.media.AudioFormat;
import android.media.AudioRecord;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioRecord.Builder.class)
public class PlaybackCapture {
    private static byte[] playing = new byte[0];
    @RealObject AudioRecord.Builder builder;

    @Implementation protected AudioRecord buildAudioPlaybackCaptureRecord() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int len, boolean blocking) { return read(b, off, len); }
        });
        AudioFormat f = ReflectionHelpers.getField(builder, "mFormat");
        int size = ReflectionHelpers.getField(builder, "mBufferSizeInBytes");
        return new AudioRecord.Builder().setAudioFormat(f).setBufferSizeInBytes(size).build();
    }

    /** Plays PCM in the record's format on the phone. */
    public static synchronized void play(byte[] pcm) {
        byte[] p = Arrays.copyOf(playing, playing.length + pcm.length);
        System.arraycopy(pcm, 0, p, playing.length, pcm.length); playing = p; PlaybackCapture.class.notifyAll();
    }

    private static synchronized int read(byte[] b, int off, int len) {
        if (playing.length == 0) try { PlaybackCapture.class.wait(100); } catch (InterruptedException e) { return 0; }
        int n = Math.min(len, playing.length);
        System.arraycopy(playing, 0, b, off, n); playing = Arrays.copyOfRange(playing, n, playing.length); return n;
    }
}
