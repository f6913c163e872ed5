/*
 * Holds one sub-FAT block header as read by BigArchive.readFileTable: the number of id/offset
 * entries in the block, the position of that entry list, the position of the next block header and
 * three unlabeled ints. A nextFatPos of -1 stops the read with an error while more blocks are
 * expected.
 */
package archive.big;

public final class SubFatEntry {
   private Integer fileNumber;
   private Integer unknown1;
   private Integer fatPos;
   private Integer nextFatPos;
   private Integer unknown2;
   private Integer unknown3;

   public SubFatEntry(Integer fileNumber, Integer unknown1, Integer fatPos, Integer nextFatPos, Integer unknown2, Integer unknown3) {
      this.fileNumber = fileNumber;
      this.unknown1 = unknown1;
      this.fatPos = fatPos;
      this.nextFatPos = nextFatPos;
      this.unknown2 = unknown2;
      this.unknown3 = unknown3;
   }

   /**
    * Leaves every field null.
    */
   public SubFatEntry() {
   }

   public final Integer getFileNumber() {
      return this.fileNumber;
   }

   public final Integer getUnknown1() {
      return this.unknown1;
   }

   public final Integer getFatPos() {
      return this.fatPos;
   }

   public final Integer getNextFatPos() {
      return this.nextFatPos;
   }

   public final Integer getUnknown2() {
      return this.unknown2;
   }

   public final Integer getUnknown3() {
      return this.unknown3;
   }

   @Override
   public final String toString() {
      // Prints the three unlabeled ints in both hex and decimal, but the two positions in hex
      // only.
      return String.format(
         "SubFAT elem: File number: %d, unknown1: %x (%d), FATPos: %x, nextFATPos: %x, unknown2: %x (%d), unknown3: %x (%d)",
         this.fileNumber,
         this.unknown1,
         this.unknown1,
         this.fatPos,
         this.nextFatPos,
         this.unknown2,
         this.unknown2,
         this.unknown3,
         this.unknown3
      );
   }
}
