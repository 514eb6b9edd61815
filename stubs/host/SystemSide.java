// System stand-in: Android's part around screen recording that Robolectric lacks. A consent's
// result carries a media projection (a plain IMediaProjection that allows audio and video and reports
// its stop); answer() does what the user and Android would for the app: grants the microphone,
// accepts the screen-capture consent, and starts (and, once stopped, destroys) the services the app
// asks for.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

public final class SystemSide {
  private final Activity activity;
  private final List<ServiceController<? extends Service>> services = new ArrayList<>();
  private int startId;

  public SystemSide(Activity activity) {
    this.activity = activity;
  }

  /** The data of an accepted consent, carrying a new projection as Android's does. */
  public static Intent consent() {
    List<IMediaProjectionCallback> callbacks = new ArrayList<>();
    Binder binder = new Binder();
    IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
      IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, (self, method, arguments) -> {
        switch (method.getName()) {
          case "asBinder":
            return binder;
          case "start":
          case "registerCallback":
            callbacks.add((IMediaProjectionCallback) arguments[0]);
            return null;
          case "unregisterCallback":
            callbacks.remove(arguments[0]);
            return null;
          case "stop":
            for (IMediaProjectionCallback callback : new ArrayList<>(callbacks)) callback.onStop();
            callbacks.clear();
            return null;
          case "canProjectAudio":
          case "canProjectVideo":
          case "isValid":
            return true;
          case "applyVirtualDisplayFlags":
            return arguments[0];
          case "hashCode":
            return System.identityHashCode(self);
          case "equals":
            return self == arguments[0];
          default:
            Class<?> type = method.getReturnType();
            return type == boolean.class ? false : type == int.class ? 0 : null;
        }
      });
    binder.attachInterface(projection, IMediaProjection.class.getName());
    Bundle extras = new Bundle();
    extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
    return new Intent().putExtras(extras);
  }

  /**
   * Answers every activity started for a result: a permission request (the microphone) as the user
   * would, granting or denying it, and any other (the screen-capture consent) with this result.
   */
  public void answer(boolean grant, int resultCode, Intent data) {
    ShadowActivity.IntentForResult started;
    while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
      if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        continue;
      }
      String[] names = started.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
      int[] results = new int[names.length];
      for (int index = 0; index < names.length; index++) {
        if (grant) shadowOf(activity.getApplication()).grantPermissions(names[index]);
        results[index] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
      }
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }
  }

  /** Starts the services the app asked for, and destroys those that stopped themselves. */
  @SuppressWarnings("unchecked")
  public void services() throws ClassNotFoundException {
    Intent intent;
    while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
      Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
      services.add(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
    }
    services.removeIf(service -> {
      if (!shadowOf(service.get()).isStoppedBySelf()) return false;
      service.destroy();
      return true;
    });
  }

  public void answer() throws ClassNotFoundException {
    answer(true, Activity.RESULT_OK, consent());
    services();
  }
}
