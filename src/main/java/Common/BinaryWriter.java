/*
 * Serializes values into an in-memory byte buffer, with support for nested length-prefixed blocks.
 * beginBlock pushes a fresh stream that becomes the write target. endBlock pops that stream and
 * writes its length followed by its bytes into the stream below, so blocks can nest to any depth.
 * Ints, shorts and floats are byte-swapped through ByteUtils before DataOutputStream writes them.
 * finish closes every open block, after which toByteArray returns the whole record from the root
 * buffer.
 */
package Common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public final class BinaryWriter extends Logger {
   /**
    * Root buffer: closed outermost blocks end up here, and clear resets it.
    */
   private ByteArrayOutputStream byteStream;
   private DataOutputStream dataOut;
   /**
    * Number of open blocks; it matches the sizes of streamStack and dataStack, whose last entries
    * are the innermost block.
    */
   private int depth = 0;
   private ArrayList streamStack;
   private ArrayList dataStack;
   private int markerCount;
   private int baseOffset = 0;
   private int version = 1;
   /**
    * Target of every write method: the innermost open block, or the root buffer when depth is 0.
    */
   private ByteArrayOutputStream currentStream;
   private DataOutputStream currentOut;

   public final void beginBlock() {
      ++this.depth;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      this.streamStack.add(stream);
      this.dataStack.add(out);
      this.currentStream = stream;
      this.currentOut = out;
   }

   /**
    * Does nothing when no block is open. The parent is made current before the length is written,
    * so the prefix lands outside the block it measures. A block holding 3 bytes adds 7 bytes to
    * its parent: a 4-byte length of 3, then the 3 bytes.
    */
   public final void endBlock() {
      if (this.depth <= 0) {
         return;
      }

      try {
         this.currentStream.flush();
      } catch (IOException e) {
      }

      int size = this.currentStream.size();
      byte[] bytes = this.currentStream.toByteArray();
      // Index depth - 1 is the innermost block; at depth 1 no stacked stream remains below it, so
      // the root buffer becomes current again.
      this.streamStack.remove(this.depth - 1);
      this.dataStack.remove(this.depth - 1);
      if (this.depth == 1) {
         this.currentStream = this.byteStream;
         this.currentOut = this.dataOut;
      } else {
         this.currentStream = (ByteArrayOutputStream) this.streamStack.get(this.depth - 2);
         this.currentOut = (DataOutputStream) this.dataStack.get(this.depth - 2);
      }

      --this.depth;
      // The finished block is written as its length followed by its bytes
      this.writeInt(Integer.valueOf(size));
      this.writeBytes(bytes);
   }

   /**
    * Drops everything written so far, open blocks included, and starts again at the root buffer.
    */
   public final void clear() {
      this.byteStream.reset();
      this.streamStack.clear();
      this.dataStack.clear();
      this.depth = 0;
      this.currentStream = this.byteStream;
      this.currentOut = this.dataOut;
   }

   /**
    * Closes every block still open, so the record stands complete in the root buffer.
    */
   public final void finish() {
      while (this.depth > 0) {
         this.endBlock();
      }
   }

   /**
    * Write-side twin of readLength: opens the block whose length is written in front of it when
    * flush closes it.
    */
   public final void writeLength() {
      this.beginBlock();
   }

   /**
    * Closes the block opened by writeLength and pushes its bytes out.
    */
   public final void flush() {
      this.endBlock();

      try {
         this.currentOut.flush();
      } catch (IOException e) {
      }
   }

   /**
    * Starts with no open block, writing straight into the root buffer.
    */
   public BinaryWriter() {
      this.streamStack = new ArrayList();
      this.dataStack = new ArrayList();
      this.markerCount = 0;

      try {
         this.byteStream = new ByteArrayOutputStream();
         this.dataOut = new DataOutputStream(this.byteStream);
         this.currentStream = this.byteStream;
         this.currentOut = this.dataOut;
         this.streamStack.clear();
         this.dataStack.clear();
         this.depth = 0;
      } catch (Exception e) {
      }
   }

   public final void writeByte(byte value) {
      try {
         this.currentOut.writeByte(value);
      } catch (IOException e) {
      }
   }

   public final void writeBytes(byte[] bytes) {
      try {
         this.currentOut.write(bytes);
      } catch (IOException e) {
      }
   }

   /**
    * DataOutputStream writes big-endian, so swapping first makes the int land little-endian in the
    * stream.
    */
   public final void writeInt(Integer value) {
      value = ByteUtils.swapInt(value.intValue());

      try {
         this.currentOut.writeInt(value);
      } catch (IOException e) {
      }
   }

   public final void writeFloat(Float value) {
      // writeInt swaps the float bits, so floats come out little-endian like ints.
      this.writeInt(Integer.valueOf(Float.floatToIntBits(value.floatValue())));
   }

   /**
    * Same swap as writeInt, applied to two bytes.
    */
   public final void writeShort(Short value) {
      value = ByteUtils.swapShort(value.shortValue());

      try {
         this.currentOut.writeShort(value.shortValue());
      } catch (IOException e) {
      }
   }

   /**
    * Writes exactly length bytes in ISO-8859-1: shorter text is padded with zero bytes and longer
    * text is cut off, so "abc" with length 5 gives 61 62 63 00 00. A length of 0 or less writes
    * nothing.
    */
   public final void writeString(String str, int length) {
      if (length <= 0) {
         return;
      }

      try {
         byte[] bytes = str.getBytes("ISO-8859-1");
         if (bytes.length != length) {
            bytes = Arrays.copyOf(bytes, length);
         }

         this.writeBytes(bytes);
      } catch (UnsupportedEncodingException e) {
      }
   }

   /**
    * Returns the bytes of the current stream, which is the root buffer only once every block is
    * closed; call finish first to get the whole record.
    */
   public final byte[] toByteArray() {
      try {
         this.byteStream.flush();
      } catch (IOException e) {
      }

      return this.currentStream.toByteArray();
   }
}
