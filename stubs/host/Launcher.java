// Host stand-in: the start command. Android's host here is Robolectric, so this boots the real
// MainActivity under it and plays the web page's side of the bridge: one call per line on standard
// input ({"pluginId", "methodName", "options"}, optionally "callbackId"), and one JSON line on
// standard output for each result, rejection and event. The main looper keeps running in step with
// real time; at end of input it waits briefly for pending calls, then ends the activity.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.melrivo.inboard.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class Launcher {
  private static final String END = new String("end of input");

  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Session.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static final class Session {
    private long last = System.nanoTime();

    @Test
    public void run() throws Exception {
      // Installed as by adb: no installer.
      shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setInstallSourceInfo(RuntimeEnvironment.getApplication().getPackageName(), null, null);
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      Bridge bridge = controller.get().getBridge();
      SystemSide system = new SystemSide(controller.get());
      bridge.setPage(message -> {
        synchronized (System.out) {
          System.out.println(message);
          System.out.flush();
        }
      });
      LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
      Thread reader = new Thread(() -> {
        try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
          for (String line; (line = input.readLine()) != null; ) lines.add(line);
        } catch (Exception ignored) {
        }
        lines.add(END);
      }, "stdin");
      reader.setDaemon(true);
      reader.start();
      int callbacks = 0;
      for (String line; (line = lines.poll(10, TimeUnit.MILLISECONDS)) != END; ) {
        if (line != null && !line.isBlank()) {
          try {
            JSObject message = new JSObject(line);
            // The page's own file access: it makes the folders that downloads go into.
            if (message.has("makeDirectory")) {
              File folder = new File(controller.get().getFilesDir(), message.getString("makeDirectory"));
              System.out.println(new JSObject().put("makeDirectory", folder.mkdirs() || folder.isDirectory()));
              continue;
            }
            JSObject options = message.has("options") ? new JSObject(message.getJSONObject("options").toString()) : new JSObject();
            bridge.call(message.has("callbackId") ? message.getString("callbackId") : "call-" + ++callbacks,
              message.getString("pluginId"), message.getString("methodName"), options);
          } catch (Exception error) {
            System.out.println(new JSObject().put("error", "unreadable line: " + error.getMessage()));
          }
        }
        system.answer();
        runLooper();
      }
      for (long end = System.nanoTime() + 5_000_000_000L; !bridge.pendingCalls().isEmpty() && System.nanoTime() < end; ) {
        Thread.sleep(10);
        system.answer();
        runLooper();
      }
      controller.pause().stop().destroy();
      for (long end = System.nanoTime() + 500_000_000L; System.nanoTime() < end; ) {
        Thread.sleep(10);
        system.services();
        runLooper();
      }
    }

    private void runLooper() {
      long now = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
    }
  }
}
