package stubs;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for ParcelFileDescriptor.detachFd() under Robolectric, which lacks libcore's owner ids:
 * the JVM lets go of the descriptor (needs --add-opens java.base/java.io) and the caller owns it.
 */
@Implements(ParcelFileDescriptor.class)
public class DetachableFd extends ShadowParcelFileDescriptor {
  @Implementation protected int detachFd() throws ReflectiveOperationException {
    FileDescriptor descriptor = getFileDescriptor();
    Method unregister = FileDescriptor.class.getDeclaredMethod("unregisterCleanup");
    unregister.setAccessible(true);
    unregister.invoke(descriptor);
    Field fd = FileDescriptor.class.getDeclaredField("fd");
    fd.setAccessible(true);
    int number = fd.getInt(descriptor);
    fd.setInt(descriptor, -1);
    return number;
  }
}
