/*
 * Runs screen recording for JavaScript through Capacitor. start checks an optional crop, gets
 * microphone permission when needed, asks the user for a media projection grant, then launches
 * InBoardRecordingService as a foreground service with the grant, crop and a new session id. The
 * pending start call waits in startCall until the service reports through the Listener's started
 * callback, which resolves or rejects it. changed passes state payloads on to JavaScript as
 * stateChange events. stop, pause, resume and crop updates go to static methods of the service,
 * and all of this state is touched on the UI thread.
 */
package com.melrivo.inboard.nativebridge;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.UUID;

@CapacitorPlugin(
  name = "InBoardScreenRecorder",
  permissions = {
    @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO }),
  }
)
public final class InBoardScreenRecorderPlugin extends Plugin implements InBoardRecordingService.Listener {
  // The pending start call. It is non-null only between a start request and its outcome, and while
  // set every further start is rejected as busy.
  private PluginCall startCall;
  // Crop taken at start together with the WebView geometry and display bounds it was computed
  // against; null means the whole screen is recorded.
  private InBoardRecordingCrop crop;
  // Layout listener that ends the recording once the WebView no longer matches the crop; it is
  // registered only for cropped sessions.
  private ViewTreeObserver.OnGlobalLayoutListener geometryListener;

  @Override
  public void load() {
    // The service reports to one static listener, so the most recently loaded plugin instance gets
    // its callbacks.
    InBoardRecordingService.listener = this;
  }

  @PluginMethod
  public void start(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Only one recording at a time: a start still waiting for permission counts as busy, just
      // like a running service.
      if (startCall != null || InBoardRecordingService.isActive()) {
        call.reject("SCREEN_RECORDING_BUSY", "SCREEN_RECORDING_BUSY");
        return;
      }
      try {
        final JSObject crop = call.getObject("crop");
        // A crop key that is present but not an object, such as null or a number, is rejected
        // instead of being read as "no crop".
        if (call.getData().has("crop") && crop == null) {
          throw new IllegalArgumentException();
        }
        // Any exception from the crop constructor ends in SCREEN_RECORDING_INVALID_CROP before
        // startCall is set.
        this.crop = crop == null
            ? null
            : new InBoardRecordingCrop(crop, getBridge().getWebView(), displayBounds());
      } catch (Exception exception) {
        call.reject("SCREEN_RECORDING_INVALID_CROP", "SCREEN_RECORDING_INVALID_CROP");
        return;
      }
      // Set before any asynchronous step so the permission and activity callbacks can check that
      // they belong to this call.
      startCall = call;
      // withMicrophone defaults to true when it is absent.
      final boolean microphone = Boolean.TRUE.equals(call.getBoolean("withMicrophone", true));
      // From Android 10 on the permission is requested even without the microphone.
      final boolean permitted = (!microphone && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        || getPermissionState("microphone") == PermissionState.GRANTED;
      if (permitted) {
        requestCapture(call);
      } else {
        requestPermissionForAlias("microphone", call, "microphoneResult");
      }
    });
  }

  @PermissionCallback
  private void microphoneResult(final PluginCall call) {
    // Ignores results for a call that is no longer the pending start, for example after stop
    // cancelled it.
    if (call == null || startCall != call) {
      return;
    }
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      startCall = null;
      call.reject("MICROPHONE_PERMISSION_DENIED", "MICROPHONE_PERMISSION_DENIED");
      return;
    }
    requestCapture(call);
  }

  private void requestCapture(final PluginCall call) {
    final MediaProjectionManager manager = (MediaProjectionManager) getContext()
      .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    if (manager == null) {
      // started clears startCall and rejects the pending call with this code.
      started("SCREEN_RECORDING_UNAVAILABLE");
      return;
    }
    // On Android 14 and later a cropped recording limits the consent dialog to the whole default
    // display, which matches the display-relative crop.
    final Intent intent = crop != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
      ? manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
      : manager.createScreenCaptureIntent();
    startActivityForResult(call, intent, "captureResult");
  }

  // Full display size in pixels, including system bar areas: maximum window metrics from Android
  // 11, real display metrics before that.
  private Rect displayBounds() {
    final WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return manager.getMaximumWindowMetrics().getBounds();
    }
    final DisplayMetrics metrics = new DisplayMetrics();
    manager.getDefaultDisplay().getRealMetrics(metrics);
    return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
  }

  // Can be called repeatedly; the field is cleared even when nothing was registered.
  private void removeGeometryListener() {
    if (geometryListener != null) {
      getBridge().getWebView().getViewTreeObserver().removeOnGlobalLayoutListener(geometryListener);
    }
    geometryListener = null;
  }

  @ActivityCallback
  private void captureResult(final PluginCall call, final ActivityResult result) {
    // Same stale-call guard as microphoneResult.
    if (call == null || startCall != call) {
      return;
    }
    // Cancelling the consent dialog gives a non-OK code or no data intent.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      startCall = null;
      call.reject("SCREEN_RECORDING_PERMISSION_DENIED", "SCREEN_RECORDING_PERMISSION_DENIED");
      return;
    }
    try {
      // Layout or display may have changed while the consent dialog was open, and a crop computed
      // against the old geometry would then be wrong, so the start fails.
      if (crop != null && (!crop.matches(getBridge().getWebView()) || !crop.displayBounds.equals(displayBounds()))) {
        started("CAPTURE_GEOMETRY_CHANGED");
        return;
      }
      final Intent intent = new Intent(getContext(), InBoardRecordingService.class)
        .putExtra("captureResult", result.getResultCode())
        .putExtra("captureData", result.getData())
        .putExtra("microphone", Boolean.TRUE.equals(call.getBoolean("withMicrophone", true)));
      if (crop != null) {
        intent.putExtra("crop", crop.normalized);
        // Runs on every layout pass. On a mismatch it drops the requested session, rejects any
        // start that is still pending and ends the recording with CAPTURE_GEOMETRY_CHANGED.
        geometryListener = () -> {
          if (crop != null && !crop.matches(getBridge().getWebView())) {
            InBoardRecordingService.requestedSession = null;
            started("CAPTURE_GEOMETRY_CHANGED");
            InBoardRecordingService.finish("CAPTURE_GEOMETRY_CHANGED", null);
          }
        };
        getBridge().getWebView().getViewTreeObserver().addOnGlobalLayoutListener(geometryListener);
      }
      // A new id for each start that also travels in the intent; stop and every error path reset
      // the static field to null.
      InBoardRecordingService.requestedSession = UUID.randomUUID().toString();
      intent.putExtra("session", InBoardRecordingService.requestedSession);
      // startCall stays set here and is resolved later, when the service calls started.
      ContextCompat.startForegroundService(getContext(), intent);
    } catch (Exception exception) {
      started("SCREEN_RECORDING_START_FAILED");
    }
  }

  @PluginMethod
  public void stop(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // While a start is still pending, stop cancels it: both the pending start call and this stop
      // call are rejected with SCREEN_RECORDING_CANCELLED.
      if (startCall != null) {
        InBoardRecordingService.requestedSession = null;
        started("SCREEN_RECORDING_CANCELLED");
        call.reject("SCREEN_RECORDING_CANCELLED", "SCREEN_RECORDING_CANCELLED");
        return;
      }
      // Otherwise this call is handed to the service's finish for the running recording.
      InBoardRecordingService.finish(null, call);
    });
  }

  @PluginMethod
  public void pause(final PluginCall call) {
    getActivity().runOnUiThread(() -> InBoardRecordingService.pause(call));
  }

  @PluginMethod
  public void resume(final PluginCall call) {
    getActivity().runOnUiThread(() -> InBoardRecordingService.resume(call));
  }

  @PluginMethod
  public void updateCrop(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Crop updates are allowed only for sessions that were started with a crop.
      if (crop == null) {
        call.reject("SCREEN_RECORDING_CROP_NOT_ENABLED");
        return;
      }
      // If the layout or display changed since start, the recording is ended rather than
      // re-cropped.
      if (!crop.matches(getBridge().getWebView()) || !crop.displayBounds.equals(displayBounds())) {
        InBoardRecordingService.finish("CAPTURE_GEOMETRY_CHANGED", null);
        call.reject("CAPTURE_GEOMETRY_CHANGED");
        return;
      }
      try {
        // The crop key must be present: an explicit null passes a null crop to the service, while
        // an object is rebuilt against the current geometry and normalized.
        if (!call.getData().has("crop")) {
          throw new IllegalArgumentException();
        }
        InBoardRecordingService.updateCrop(call.getData().isNull("crop")
            ? null
            : new InBoardRecordingCrop(call.getObject("crop"), getBridge().getWebView(), displayBounds()).normalized,
          call);
      } catch (Exception exception) {
        call.reject("SCREEN_RECORDING_INVALID_CROP");
      }
    });
  }

  @PluginMethod
  public void getState(final PluginCall call) {
    // While a start is pending the service has no state yet, so a fixed "starting" snapshot is
    // returned; app audio is reported as supported from Android 10 on.
    getActivity().runOnUiThread(() -> call.resolve(startCall == null
      ? InBoardRecordingService.snapshot()
      : new JSObject()
        .put("state", "starting")
        .put("supportsPause", true)
        .put("supportsCrop", true)
        .put("supportsAppAudio", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)));
  }

  @PluginMethod
  public void setKeepAwake(final PluginCall call) {
    // Read before switching threads; when absent it defaults to false, which clears the
    // keep-screen-on flag.
    final boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    getActivity().runOnUiThread(() -> {
      try {
        if (enabled) {
          getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
          getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        call.resolve();
      } catch (Exception exception) {
        call.reject("KEEP_AWAKE_FAILED", "KEEP_AWAKE_FAILED");
      }
    });
  }

  @Override
  public void started(final String error) {
    final PluginCall call = startCall;
    startCall = null;
    // Errors drop the requested session and the geometry listener; success keeps both for the
    // running recording.
    if (error != null) {
      InBoardRecordingService.requestedSession = null;
    }
    if (error != null) {
      removeGeometryListener();
    }
    // Nothing to settle when no start is pending, for example after stop already cancelled it.
    if (call == null) {
      return;
    }
    if (error == null) {
      call.resolve();
    } else {
      call.reject(error, error);
    }
  }

  @Override
  public void changed(final JSObject payload) {
    final String state = payload.getString("state");
    // Once the recording reaches idle or interrupted, the geometry check is no longer needed.
    if ("idle".equals(state) || "interrupted".equals(state)) {
      removeGeometryListener();
    }
    // Passing true keeps the event for JavaScript listeners that register later.
    notifyListeners("stateChange", payload, true);
  }

  @Override
  protected void handleOnStop() {
    // Leaving the foreground ends any recording with APP_BACKGROUND.
    getActivity().runOnUiThread(() -> InBoardRecordingService.finish("APP_BACKGROUND", null));
  }

  @Override
  protected void handleOnDestroy() {
    getActivity().runOnUiThread(() -> {
      InBoardRecordingService.finish("VIEW_DESTROYED", null);
      InBoardRecordingService.requestedSession = null;
      started("SCREEN_RECORDING_CANCELLED");
      // Detaches only if no newer plugin instance has taken over as the service listener.
      if (InBoardRecordingService.listener == this) {
        InBoardRecordingService.listener = null;
      }
    });
  }
}
