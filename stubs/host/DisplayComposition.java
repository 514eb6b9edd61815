// Platform stand-in: a device's compositor draws the screen into a mirroring virtual display's
// surface; Robolectric's virtual displays show nothing. Here, while a virtual display exists, the
// app's windows (the activity's decor view and any other window the app shows) are drawn into its
// surface on the main thread, scaled from the screen to the display's size, about 30 times a second
// (as often as the main looper runs), until it is released. Planes gives an ImageReader's image the
// one RGBA plane of the reader's size, pixel stride 4, that a device's reader gives; Robolectric's
// images have none. Its legacy canvases draw no pixels, so the plane's pixels stay blank.
package host;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

@Implements(VirtualDisplay.class)
public class DisplayComposition {
  private static final long FRAME_MS = 33;
  private final Handler main = new Handler(Looper.getMainLooper());
  @RealObject
  private VirtualDisplay display;

  @Implementation
  protected void __constructor__(DisplayManagerGlobal global, Display shown, IVirtualDisplayCallback token, Surface surface) {
    Shadow.invokeConstructor(VirtualDisplay.class, display, from(DisplayManagerGlobal.class, global),
      from(Display.class, shown), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
    main.post(this::compose);
  }

  private void compose() {
    // Released: its token is gone.
    if (display.getToken() == null) return;
    Surface surface = display.getSurface();
    try {
      if (surface != null && surface.isValid()) draw(surface);
    } catch (RuntimeException abandoned) {
      // The surface's consumer went away meanwhile (a stopped encoder); the frame is lost.
    }
    main.postDelayed(this::compose, FRAME_MS);
  }

  private void draw(Surface surface) {
    Point size = new Point(), screen = new Point();
    display.getDisplay().getRealSize(size);
    DisplayManagerGlobal.getInstance().getRealDisplay(Display.DEFAULT_DISPLAY).getRealSize(screen);
    Canvas canvas = surface.lockHardwareCanvas();
    int saved = canvas.save();
    try {
      canvas.scale(size.x / (float) screen.x, size.y / (float) screen.y);
      for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
        if (window.getVisibility() != View.VISIBLE) continue;
        int[] at = new int[2];
        window.getLocationOnScreen(at);
        int placed = canvas.save();
        canvas.translate(at[0], at[1]);
        window.draw(canvas);
        canvas.restoreToCount(placed);
      }
    } finally {
      canvas.restoreToCount(saved);
      surface.unlockCanvasAndPost(canvas);
    }
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject
    private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int count, int format, long usage) throws ClassNotFoundException {
      Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
      Object planes = Array.newInstance(plane, 1);
      Array.set(planes, 0, ReflectionHelpers.callConstructor(plane, from(image.getClass(), image),
        from(int.class, getWidth() * 4), from(int.class, 4), from(ByteBuffer.class, ByteBuffer.allocateDirect(getWidth() * getHeight() * 4))));
      return planes;
    }
  }
}
