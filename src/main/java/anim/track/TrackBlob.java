/*
 * Pairs a fixed int index, given at construction, with a byte array payload that stays null until
 * setData is called.
 */
package anim.track;

import Common.Logger;

public final class TrackBlob extends Logger {
   private int index = -1;
   private byte[] data = null;

   public TrackBlob(int index) {
      this.index = index;
   }

   public final int getIndex() {
      return this.index;
   }

   public final byte[] getData() {
      return this.data;
   }

   public final void setData(byte[] data) {
      this.data = data;
   }
}
