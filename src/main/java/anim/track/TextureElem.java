/*
 * Mutable description of one texture element: dimensions, format, level, flags, raw and extra byte
 * buffers, an optional parent, a minimum and maximum, an enabled flag, up to twelve appended
 * values and a list of IndexPairs walked by a cursor. addValue fills the value slots in order, and
 * getValue reads them by position. hasNext and nextIndexPair step through the pairs, and reset
 * rewinds the cursor so the list can be walked again.
 */
package anim.track;

import Common.Logger;

import java.util.ArrayList;

public final class TextureElem extends Logger {
   private int index = -1;
   private Integer width = null;
   private Integer height = null;
   private Integer depth = null;
   /**
    * Twelve fixed slots filled in order; valueCount is the next free slot.
    */
   private Integer[] values = new Integer[12];
   private Integer valueCount = Integer.valueOf(0);
   private Integer format = null;
   private ArrayList indexPairs = null;
   private int cursor = -1;
   private Integer minimum = Integer.valueOf(0);
   private Integer maximum = Integer.valueOf(0);
   private Boolean enabled = Boolean.valueOf(false);
   private byte[] rawData = null;
   private Integer level = null;
   private byte[] extraData = null;
   private TextureElem parent = null;
   private Integer flags = null;

   public TextureElem(int index) {
      this.index = index;

      // Pre-fills every slot with -1, so getValue on an unfilled slot returns -1 rather than null.
      for(int i = 0; i < 12; ++i) {
         this.values[i] = Integer.valueOf(-1);
      }

   }

   public final TextureElem getParent() {
      return this.parent;
   }

   public final void setParent(TextureElem parent) {
      this.parent = parent;
   }

   public final Integer getWidth() {
      return this.width;
   }

   public final void setWidth(Integer width) {
      this.width = width;
   }

   public final int getIndex() {
      return this.index;
   }

   public final Integer getHeight() {
      return this.height;
   }

   public final void setHeight(Integer height) {
      this.height = height;
   }

   public final Integer getDepth() {
      return this.depth;
   }

   public final void setDepth(Integer depth) {
      this.depth = depth;
   }

   public final void addValue(Integer value) {
      // Values past the twelfth are dropped silently. With valueCount 11, the value goes to slot
      // 11 and the count becomes 12; after that, calls do nothing.
      if(this.valueCount.intValue() <= this.values.length - 1) {
         Integer slot = this.valueCount;
         this.valueCount = Integer.valueOf(this.valueCount.intValue() + 1);
         this.values[slot.intValue()] = value;
      }

   }

   public final Integer getValue(int i) {
      // There is no check against valueCount, and an i outside 0-11 throws
      // ArrayIndexOutOfBoundsException.
      return this.values[i];
   }

   public final Integer getMinimum() {
      return this.minimum;
   }

   public final void setMinimum(Integer minimum) {
      this.minimum = minimum;
   }

   public final Integer getMaximum() {
      return this.maximum;
   }

   public final void setMaximum(Integer maximum) {
      this.maximum = maximum;
   }

   public final Boolean isEnabled() {
      return this.enabled;
   }

   public final void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   public final Integer getFormat() {
      return this.format;
   }

   public final void setFormat(Integer format) {
      this.format = format;
   }

   public final byte[] getRawData() {
      return this.rawData;
   }

   public final void setRawData(byte[] rawData) {
      this.rawData = rawData;
   }

   public final void setLevel(Integer level) {
      this.level = level;
   }

   public final byte[] getExtraData() {
      return this.extraData;
   }

   public final void setExtraData(byte[] extraData) {
      this.extraData = extraData;
   }

   public final void addIndexPair(IndexPair pair) {
      // The list is created on the first add, so a null list means no pairs were added.
      if(this.indexPairs == null) {
         this.indexPairs = new ArrayList();
      }

      this.indexPairs.add(pair);
   }

   public final Boolean hasNext() {
      if(this.indexPairs == null) {
         return Boolean.valueOf(false);
      } else {
         // The cursor starts at -1. With three pairs this is true while the cursor is at most 1,
         // so the third pair is the last one returned.
         return this.cursor + 1 > this.indexPairs.size() - 1?Boolean.valueOf(false):Boolean.valueOf(true);
      }
   }

   public final IndexPair nextIndexPair() {
      if(this.indexPairs == null) {
         return null;
      } else if(!this.hasNext().booleanValue()) {
         return null;
      } else {
         // Advancing before get makes the first call return element 0.
         ++this.cursor;
         return (IndexPair)this.indexPairs.get(this.cursor);
      }
   }

   public final void reset() {
      // Rewinds so that the next nextIndexPair returns the first pair again.
      this.cursor = -1;
   }

   public final Integer getFlags() {
      return this.flags;
   }

   public final void setFlags(Integer flags) {
      this.flags = flags;
   }

   @Override
   public final String toString() {
      return "TextureElem";
   }
}
