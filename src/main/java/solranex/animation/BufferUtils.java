package solranex.animation;

import java.nio.Buffer;

/**
 * Releases the NIO buffers ModelRenderer hands to GL.
 */
final class BufferUtils {

  private BufferUtils() {
  }

  /**
   * Resets the buffer's position and limit. Java has no explicit release of a direct buffer:
   * its native memory is freed when the buffer is collected after ModelRenderer drops it.
   */
  static void dispose(Buffer buffer) {
    // clear() only resets position and limit; the contents and the memory stay until the buffer is
    // collected.
    buffer.clear();
  }
}
