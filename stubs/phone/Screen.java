/*
 * Stand-in for the phone's screen compositor, which Robolectric lacks. show() puts a bitmap on the
 * phone's screen; the compositor draws it, scaled, into the surface of every live virtual display
 * and posts it, and each image that an ImageReader then takes holds those pixels in one plane whose
 * rows are padded to 64 pixels, as graphics buffers are. Use with Robolectric's legacy
 * ShadowImageReader in NATIVE graphics mode (robolectric.properties).
 */
package phone;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.view.Display;
import android.view.Surface;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(VirtualDisplay.class)
public class Screen {
    private static final List<VirtualDisplay> displays = new CopyOnWriteArrayList<>();
    @RealObject VirtualDisplay real;
    /** The last frame drawn into this display's surface, rows padded. */
    private volatile Bitmap frame;

    @Implementation protected void __constructor__(DisplayManagerGlobal g, Display d, IVirtualDisplayCallback t, Surface s) {
        Shadow.invokeConstructor(VirtualDisplay.class, real, from(DisplayManagerGlobal.class, g), from(Display.class, d),
            from(IVirtualDisplayCallback.class, t), from(Surface.class, s));
        displays.add(real);
    }

    /** Shows screen on the phone: every live virtual display gets it as its next frame. */
    public static void show(Bitmap screen) {
        for (VirtualDisplay vd : displays) {
            if (!vd.getDisplay().isValid()) { displays.remove(vd); continue; }
            Surface s = vd.getSurface(); if (s == null) continue;
            Point size = new Point(); vd.getDisplay().getRealSize(size);
            Bitmap b = Bitmap.createBitmap((size.x + 63) / 64 * 64, size.y, Bitmap.Config.ARGB_8888);
            Canvas c = s.lockCanvas(null); c.setBitmap(b);
            c.drawBitmap(screen, null, new Rect(0, 0, size.x, size.y), new Paint(Paint.FILTER_BITMAP_FLAG));
            ((Screen) Shadow.extract(vd)).frame = b; s.unlockCanvasAndPost(c);
        }
    }

    /** An image taken from a reader: its plane holds the last frame of the display that draws into the reader. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Image extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Bitmap f = null;
            for (VirtualDisplay vd : displays) if (vd.getSurface() == reader.getSurface()) f = ((Screen) Shadow.extract(vd)).frame;
            ByteBuffer buf = ByteBuffer.allocateDirect(f.getByteCount()); f.copyPixelsToBuffer(buf); buf.rewind();
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, ReflectionHelpers.callConstructor(plane, from(image.getClass(), image),
                from(int.class, f.getRowBytes()), from(int.class, 4), from(ByteBuffer.class, buf)));
            return planes;
        }
    }
}
