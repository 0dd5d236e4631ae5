/*
 * Starts the app under Robolectric with the stand-ins and plays the host's part: it launches
 * MainActivity, asks to share as the page does, answers the consent with a grant as the system does,
 * runs the service that was started, shows two screens on the phone and prints every call the page
 * receives, a frame shortened to its size and pixel dimensions. The README's start command runs it;
 * it is not part of the test run.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import com.landanix.meetingapp.MainActivity;
import com.landanix.meetingapp.ScreenCaptureService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = Shadow.extract(ScreenCaptureService.webView);
        System.out.println("page: " + page.getLastLoadedUrl());
        ((MainActivity) page.getJavascriptInterface("Android")).startCapture();
        ShadowActivity sa = shadowOf(a);
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Projection().grant());
        Robolectric.buildService(ScreenCaptureService.class, shadowOf(a.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        for (int color : new int[]{Color.BLUE, Color.RED}) {
            Bitmap screen = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888); screen.eraseColor(color);
            Screen.show(screen); Page.settle(); Thread.sleep(200);
        }
        for (String call : page.calls) {
            int i = call.indexOf("base64,");
            if (i < 0) { System.out.println(call); continue; }
            byte[] jpeg = Base64.decode(call.substring(i + 7, call.length() - 2), Base64.DEFAULT);
            Bitmap f = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            System.out.println("window.onScreenFrame(<JPEG " + jpeg.length + " bytes, " + f.getWidth() + "x" + f.getHeight() + ">)");
        }
    }
}
