// Platform stand-in: Robolectric's audio service cannot register the audio policy that Android 10's
// app-audio capture (AudioPlaybackCaptureConfiguration) needs. This registers it in process, so the
// capture's AudioRecord is made as on a device (Robolectric's AudioRecord then records).
package host;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class NativeAudioPolicy extends ShadowAudioManager {
  private static final AtomicInteger registrations = new AtomicInteger();

  @Implementation
  protected static int registerAudioPolicyStatic(AudioPolicy policy) {
    policy.setRegistration("inboard-policy-" + registrations.incrementAndGet());
    return AudioManager.SUCCESS;
  }

  @Implementation
  protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
    policy.setRegistration(null);
  }
}
