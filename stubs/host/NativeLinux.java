// Platform stand-in: Robolectric's android.system.Os (ShadowLinux) cannot open directories, ignores
// O_EXCL, gives no st_mode and neither closes nor removes. These calls go to this machine's C
// library through JNA instead (Arm and x86), translating Android's flag and errno values.
package host;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;

import java.io.FileDescriptor;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class NativeLinux extends ShadowLinux {
  interface C extends Library {
    C LIBRARY = Native.load("c", C.class);

    int open(String path, int flags, int mode);

    int close(int fd);

    int fstat(int fd, Memory stat);

    int remove(String path);

    int fcntl(int fd, int command, int argument);
  }

  private static final boolean ARM = System.getProperty("os.arch").contains("aarch64");
  private static final Field FD;

  static {
    try {
      FD = FileDescriptor.class.getDeclaredField("fd");
      FD.setAccessible(true);
    } catch (ReflectiveOperationException error) {
      throw new ExceptionInInitializerError(error);
    }
  }

  static int fd(FileDescriptor descriptor) {
    try {
      return FD.getInt(descriptor);
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }

  static FileDescriptor descriptor(int fd) {
    FileDescriptor descriptor = new FileDescriptor();
    set(descriptor, fd);
    return descriptor;
  }

  static void set(FileDescriptor descriptor, int fd) {
    try {
      FD.setInt(descriptor, fd);
    } catch (IllegalAccessException error) {
      throw new IllegalStateException(error);
    }
  }

  // The C library's errno, as the ErrnoException that Android throws.
  static ErrnoException failure(String call) {
    int errno = Native.getLastError();
    String[] names = {"ENOENT", "EBADF", "EACCES", "EEXIST", "ENOTDIR", "EISDIR", "ELOOP"};
    int[] linux = {2, 9, 13, 17, 20, 21, 40};
    for (int index = 0; index < linux.length; index++) {
      if (linux[index] != errno) continue;
      try {
        errno = OsConstants.class.getField(names[index]).getInt(null);
      } catch (ReflectiveOperationException ignored) {
      }
    }
    return new ErrnoException(call, errno);
  }

  @Implementation
  @Override
  protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
    int access = flags & OsConstants.O_ACCMODE;
    int native_ = access == OsConstants.O_WRONLY ? 1 : access == OsConstants.O_RDWR ? 2 : 0;
    int[][] bits = {
      {OsConstants.O_CREAT, 0x40}, {OsConstants.O_EXCL, 0x80}, {OsConstants.O_TRUNC, 0x200},
      {OsConstants.O_APPEND, 0x400}, {OsConstants.O_NONBLOCK, 0x800}, {OsConstants.O_CLOEXEC, 0x80000},
      {OsConstants.O_NOFOLLOW, ARM ? 0x8000 : 0x20000},
    };
    for (int[] bit : bits) if ((flags & bit[0]) != 0) native_ |= bit[1];
    int fd = C.LIBRARY.open(path, native_, mode);
    if (fd < 0) throw failure("open");
    return descriptor(fd);
  }

  @Implementation
  @Override
  protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
    Memory stat = new Memory(256);
    if (C.LIBRARY.fstat(fd(descriptor), stat) != 0) throw failure("fstat");
    // struct stat: st_mode lies at 16 on Arm (generic layout) and 24 on x86_64; st_size at 48.
    return new StructStat(0, 0, stat.getInt(ARM ? 16 : 24), 0, 0, 0, 0, stat.getLong(48), 0, 0, 0, 0, 0);
  }

  // On Android a FileOutputStream built on a descriptor leaves it open; on the JVM closing the
  // stream has already closed it (fd -1), so there is nothing left to close.
  @Implementation
  protected void close(FileDescriptor descriptor) throws ErrnoException {
    closeNative(descriptor);
  }

  static void closeNative(FileDescriptor descriptor) throws ErrnoException {
    int fd = fd(descriptor);
    if (fd < 0) return;
    set(descriptor, -1);
    if (C.LIBRARY.close(fd) != 0) throw failure("close");
  }

  @Implementation
  protected void remove(String path) throws ErrnoException {
    if (C.LIBRARY.remove(path) != 0) throw failure("remove");
  }
}
