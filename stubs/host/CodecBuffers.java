// Platform stand-in: Robolectric's MediaCodec gives every codec 512-byte buffers, where Android
// sizes an encoder's input buffers from KEY_MAX_INPUT_SIZE. The AAC encoder here gets 4096-byte
// buffers (the size the recording encoder asks for); its output is its input, as Robolectric's is.
// A device's hardware video encoder is not there either: Robolectric's createInputSurface() gives
// null. Here the video/avc encoder's input surface is a real Surface on a SurfaceTexture, and each
// frame posted to it comes out as one small output buffer of this stand-in's own bytes (H.264 is not
// rebuilt), stamped with the frame's time on the System.nanoTime() base in µs; the first frame, and
// the first after a sync-frame request, is a key frame. signalEndOfInputStream() gives the
// end-of-stream buffer once a buffer is free.
package host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(className = "android.media.MediaCodec")
public class CodecBuffers extends ShadowMediaCodec {
  @RealObject
  private MediaCodec codec;
  private boolean video;
  private boolean keyFrame = true;
  private boolean endRequested;
  private boolean ended;
  private int frames;
  private long lastTimeUs;

  @Implementation
  @Override
  protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
    if (encoder && MediaFormat.MIMETYPE_AUDIO_AAC.equals(name)) {
      addEncoder(name, new CodecConfig(4096, 4096, (input, output) -> output.put(input)));
    }
    video = encoder && MediaFormat.MIMETYPE_VIDEO_AVC.equals(name);
    super.__constructor__(name, nameIsType, encoder);
  }

  // Frames arrive on the looper of the thread that asks for the surface, as SurfaceTexture's do.
  @Implementation
  protected Surface createInputSurface() {
    if (!video) return null;
    SurfaceTexture texture = new SurfaceTexture(false);
    texture.setOnFrameAvailableListener(posted -> frame());
    return new Surface(texture);
  }

  @Implementation
  protected void setParameters(String[] keys, Object[] values) {
    if (Arrays.asList(keys).contains(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME)) keyFrame = true;
  }

  @Implementation
  protected void signalEndOfInputStream() {
    endRequested = true;
    end();
  }

  @Implementation
  @Override
  protected void releaseOutputBuffer(int index, boolean render) {
    super.releaseOutputBuffer(index, render);
    end();
  }

  private void frame() {
    if (endRequested) return;
    int index = codec.dequeueInputBuffer(0);
    // With every buffer still held by the app, the frame is dropped, as a busy encoder drops it.
    if (index < 0) return;
    lastTimeUs = Math.max(lastTimeUs + 1, System.nanoTime() / 1_000);
    ByteBuffer sample = codec.getInputBuffer(index);
    sample.put(new byte[] {0, 0, 0, 1, (byte) (keyFrame ? 0x65 : 0x41)}).putInt(++frames);
    codec.queueInputBuffer(index, 0, sample.position(), lastTimeUs, keyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    keyFrame = false;
  }

  private void end() {
    if (!endRequested || ended) return;
    int index = codec.dequeueInputBuffer(0);
    if (index < 0) return;
    ended = true;
    codec.queueInputBuffer(index, 0, 0, lastTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
  }
}
