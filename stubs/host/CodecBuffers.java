// Platform stand-in: Robolectric's MediaCodec gives every codec 512-byte buffers, where Android
// sizes an encoder's input buffers from KEY_MAX_INPUT_SIZE. The AAC encoder here gets 4096-byte
// buffers (the size the recording encoder asks for); its output is its input, as Robolectric's is.
package host;

import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(className = "android.media.MediaCodec")
public class CodecBuffers extends ShadowMediaCodec {
  @Implementation
  @Override
  protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    if (encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name)) {
      addEncoder(name, new CodecConfig(4096, 4096, (input, output) -> output.put(input)));
    }
    super.__constructor__(name, nameIsType, encoder);
  }
}
