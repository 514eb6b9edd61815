// Platform stand-in: Robolectric's ParcelFileDescriptor.dup(FileDescriptor) throws. This one
// duplicates the descriptor for real (fcntl F_DUPFD_CLOEXEC), and such a duplicate gives its number
// and is closed through the C library.
package host;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class NativeParcelFileDescriptor extends ShadowParcelFileDescriptor {
  private FileDescriptor duplicate;

  @Implementation
  protected static ParcelFileDescriptor dup(FileDescriptor original) throws IOException {
    int fd = NativeLinux.C.LIBRARY.fcntl(NativeLinux.fd(original), 1030, 0);
    if (fd < 0) throw new IOException(NativeLinux.failure("fcntl"));
    FileDescriptor descriptor = NativeLinux.descriptor(fd);
    ParcelFileDescriptor result = new ParcelFileDescriptor(descriptor);
    ((NativeParcelFileDescriptor) Shadow.extract(result)).duplicate = descriptor;
    return result;
  }

  @Implementation
  @Override
  protected int getFd() {
    // After close, a duplicate here gives -1, whereas Android's getFd throws IllegalStateException
    // for a closed descriptor.
    return duplicate == null ? super.getFd() : NativeLinux.fd(duplicate);
  }

  @Implementation
  @Override
  protected void close() throws IOException {
    if (duplicate == null) {
      super.close();
      return;
    }
    try {
      NativeLinux.closeNative(duplicate);
    } catch (ErrnoException error) {
      throw new IOException(error);
    }
  }
}
