/*
 * Pairs an archive id with the offset of its length-prefixed data; getOffset returns the stored
 * int through ByteUtils.unsignedInt as a Long.
 */
package archive.big;

import Common.ByteUtils;

public final class KeyOffset {
   private Integer offset;
   private Integer id;

   public KeyOffset() {
   }

   public KeyOffset(Integer offset, Integer id) {
      this.offset = offset;
      this.id = id;
   }

   public final Long getOffset() {
      return ByteUtils.unsignedInt(this.offset);
   }

   public final Integer getId() {
      return this.id;
   }
}
