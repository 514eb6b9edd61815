/*
 * The foreground service that records the screen for InBoardScreenRecorderPlugin. It takes the
 * media projection from the consent's result, renders the display (or only the crop's part of it,
 * scaled to a fixed output size) into InBoardRecordingEncoder's input surface through a
 * VirtualDisplay, records audio through InBoardRecordingAudioCapture and keeps time with
 * InBoardRecordingClock. The plug-in drives it through the static members; every state change goes
 * to the listener on the main thread. Setup and finishing, which wait, run on a worker thread.
 */
package com.melrivo.inboard.nativebridge;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import androidx.core.content.IntentCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class InBoardRecordingService extends Service {
  interface Listener {
    void started(String error);

    void changed(JSObject payload);
  }

  static Listener listener;
  static String requestedSession;
  // The recording service once it has started, until it finishes; touched on the main thread.
  private static InBoardRecordingService active;
  private static String state = "idle";
  private static String reason;
  private static final int MAX_SIDE = 1920;
  private static final String CHANNEL = "inboard-recording";
  private static final RectF WHOLE = new RectF(0, 0, 1, 1);

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final HandlerThread frames = new HandlerThread("InBoard frames");
  private final MediaProjection.Callback projectionStopped = new MediaProjection.Callback() {
    @Override
    public void onStop() {
      finish("SCREEN_RECORDING_PROJECTION_STOPPED", null);
    }
  };
  private String session;
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;
  private InBoardRecordingEncoder encoder;
  private InBoardRecordingAudioCapture audio;
  private InBoardRecordingClock clock;
  private File file;
  private boolean cropped;
  private boolean finishing;
  // The recorded part as fractions of the display; null records the whole display.
  private volatile RectF crop;
  private Rect output;
  private Bitmap frame;

  static boolean isActive() {
    return active != null;
  }

  static JSObject snapshot() {
    JSObject payload = new JSObject()
      .put("state", state)
      .put("supportsPause", true)
      .put("supportsCrop", true)
      .put("supportsAppAudio", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
    if (reason != null) payload.put("reason", reason);
    return payload;
  }

  private static void changed(String newState, String newReason) {
    state = newState;
    reason = newReason;
    if (listener != null) listener.changed(snapshot());
  }

  static void pause(PluginCall call) {
    InBoardRecordingService service = active;
    if (service == null || service.finishing || !"recording".equals(state)) {
      call.reject("SCREEN_RECORDING_NOT_RECORDING", "SCREEN_RECORDING_NOT_RECORDING");
      return;
    }
    service.clock.pause();
    changed("paused", null);
    call.resolve(snapshot());
  }

  static void resume(PluginCall call) {
    InBoardRecordingService service = active;
    if (service == null || service.finishing || !"paused".equals(state)) {
      call.reject("SCREEN_RECORDING_NOT_PAUSED", "SCREEN_RECORDING_NOT_PAUSED");
      return;
    }
    service.clock.resume();
    service.encoder.requestKeyFrame();
    changed("recording", null);
    call.resolve(snapshot());
  }

  // A null crop records the whole display from now on.
  static void updateCrop(RectF normalized, PluginCall call) {
    InBoardRecordingService service = active;
    if (service == null || service.finishing || !service.cropped) {
      call.reject("SCREEN_RECORDING_CROP_NOT_ENABLED", "SCREEN_RECORDING_CROP_NOT_ENABLED");
      return;
    }
    service.crop = normalized;
    service.encoder.requestKeyFrame();
    changed(state, null);
    call.resolve(snapshot());
  }

  /**
   * With no reason, stops the recording and settles call with the file or the failure; with a
   * reason, ends it as interrupted.
   */
  static void finish(String interruption, PluginCall call) {
    InBoardRecordingService service = active;
    if (service == null || service.finishing) {
      if (call != null) call.reject("SCREEN_RECORDING_NOT_RECORDING", "SCREEN_RECORDING_NOT_RECORDING");
      return;
    }
    service.finishing = true;
    changed("stopping", null);
    service.worker.execute(() -> {
      String failure = service.complete(interruption == null);
      service.main.post(() -> {
        active = null;
        if (interruption != null) {
          changed("interrupted", interruption);
        } else if (failure != null) {
          changed("interrupted", failure);
          call.reject(failure, failure);
        } else {
          changed("idle", null);
          call.resolve(new JSObject()
            .put("uri", Uri.fromFile(service.file).toString())
            .put("durationMs", service.encoder.durationMs()));
        }
        service.end();
      });
    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    NotificationManager notifications = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      notifications.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Screen recording", NotificationManager.IMPORTANCE_LOW));
    }
    Notification notification = new Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.presence_video_online)
      .setContentTitle("Recording the screen")
      .setOngoing(true)
      .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
    } else {
      startForeground(1, notification);
    }
    session = intent == null ? null : intent.getStringExtra("session");
    // A start that the plug-in has cancelled meanwhile, or a second one, stops quietly.
    if (session == null || !session.equals(requestedSession) || active != null) {
      end();
      return START_NOT_STICKY;
    }
    int resultCode = intent.getIntExtra("captureResult", Activity.RESULT_CANCELED);
    Intent data = IntentCompat.getParcelableExtra(intent, "captureData", Intent.class);
    boolean microphone = intent.getBooleanExtra("microphone", true);
    crop = IntentCompat.getParcelableExtra(intent, "crop", RectF.class);
    cropped = crop != null;
    worker.execute(() -> {
      String failure = setUp(resultCode, data, microphone);
      if (failure != null) complete(false);
      main.post(() -> {
        if (failure == null && !session.equals(requestedSession)) {
          worker.execute(() -> {
            complete(false);
            main.post(this::end);
          });
          return;
        }
        if (failure != null) {
          end();
        } else {
          active = this;
          changed("recording", null);
        }
        if (listener != null) listener.started(failure);
      });
    });
    return START_NOT_STICKY;
  }

  // Runs on the worker; gives null once recording, or a code after releasing what it made.
  private String setUp(int resultCode, Intent data, boolean microphone) {
    try {
      MediaProjectionManager manager = getSystemService(MediaProjectionManager.class);
      projection = manager == null || data == null ? null : manager.getMediaProjection(resultCode, data);
      if (projection == null) return "SCREEN_RECORDING_UNAVAILABLE";
      projection.registerCallback(projectionStopped, main);
      Display screen = getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
      DisplayMetrics metrics = new DisplayMetrics();
      screen.getRealMetrics(metrics);
      RectF area = crop == null ? WHOLE : crop;
      float width = area.width() * metrics.widthPixels, height = area.height() * metrics.heightPixels;
      float fit = Math.min(1f, MAX_SIDE / Math.max(width, height));
      int outputWidth = Math.max(2, Math.round(width * fit / 2) * 2);
      int outputHeight = Math.max(2, Math.round(height * fit / 2) * 2);
      output = new Rect(0, 0, outputWidth, outputHeight);
      File folder = new File(getCacheDir(), "recordings");
      if (!folder.isDirectory() && !folder.mkdirs()) return "SCREEN_RECORDING_START_FAILED";
      file = new File(folder, session + ".mp4");
      clock = new InBoardRecordingClock();
      // App audio can be captured from Android 10; without it and the microphone there is none.
      boolean withAudio = microphone || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
      encoder = new InBoardRecordingEncoder(file, outputWidth, outputHeight, withAudio, clock,
        code -> finish(code, null));
      if (cropped) {
        // The whole display goes to an image reader, and each frame's crop is drawn, scaled, on
        // the encoder's surface.
        frames.start();
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::draw, new Handler(frames.getLooper()));
        display = projection.createVirtualDisplay("InBoard recording", metrics.widthPixels, metrics.heightPixels,
          metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
      } else {
        display = projection.createVirtualDisplay("InBoard recording", outputWidth, outputHeight,
          metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, encoder.surface(), null, null);
      }
      if (withAudio) {
        audio = new InBoardRecordingAudioCapture(projection, microphone, clock, encoder,
          code -> finish(code, null));
      }
      return null;
    } catch (Exception error) {
      return "SCREEN_RECORDING_START_FAILED";
    }
  }

  private void draw(ImageReader source) {
    try (Image image = source.acquireLatestImage()) {
      Surface target = encoder == null ? null : encoder.surface();
      if (image == null || target == null) return;
      Image.Plane plane = image.getPlanes()[0];
      if (frame == null) {
        frame = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
          Bitmap.Config.ARGB_8888);
      }
      frame.copyPixelsFromBuffer(plane.getBuffer());
      RectF area = crop == null ? WHOLE : crop;
      Rect part = new Rect(Math.round(area.left * image.getWidth()), Math.round(area.top * image.getHeight()),
        Math.round(area.right * image.getWidth()), Math.round(area.bottom * image.getHeight()));
      Canvas canvas = target.lockHardwareCanvas();
      try {
        canvas.drawBitmap(frame, part, output, null);
      } finally {
        target.unlockCanvasAndPost(canvas);
      }
    } catch (RuntimeException ignored) {
      // A frame that cannot be drawn is skipped; the encoder reports lasting failures.
    }
  }

  /**
   * Stops audio and video and releases what was made. When keeping the file, gives null if it is
   * complete, else the audio capture's or encoder's failure code; otherwise removes it.
   */
  private String complete(boolean keep) {
    String failure = null;
    if (clock != null) clock.stop();
    try {
      if (audio != null && !audio.stopAndDrain()) failure = "AUDIO_CAPTURE_FAILED";
    } catch (InterruptedException error) {
      failure = "AUDIO_CAPTURE_FAILED";
    }
    try {
      if (encoder != null && !encoder.finish() && failure == null) {
        failure = encoder.failureCode() != null ? encoder.failureCode() : "SCREEN_RECORDING_ENCODER_FAILED";
      }
    } catch (InterruptedException error) {
      failure = "SCREEN_RECORDING_ENCODER_FAILED";
    }
    if (display != null) display.release();
    if (reader != null) reader.close();
    frames.quitSafely();
    if (projection != null) {
      projection.unregisterCallback(projectionStopped);
      projection.stop();
    }
    if ((!keep || failure != null) && file != null && file.exists() && !file.delete()) {
      failure = failure == null ? "SCREEN_RECORDING_CLEANUP_FAILED" : failure;
    }
    return failure;
  }

  private void end() {
    worker.shutdown();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    if (active == this) finish("SCREEN_RECORDING_SERVICE_STOPPED", null);
    super.onDestroy();
  }
}
