package Common.data;

import Common.BinaryReader;
import Common.Log;
import Common.Logger;

/**
 * One file-name record of the archive FAT: five ints and a 64-byte name (84 bytes), plus one more
 * int in the HD edition (88 bytes).
 */
public final class FileNameElem extends Logger {
   private Integer fileSize;
   private Integer nextIndex;
   private Integer previousIndex;
   private Integer directoryIndex;
   private Integer timeStamp;
   private String fileName;
   private Integer extra;

   public final String getFileName() {
      return this.fileName;
   }

   /**
    * Reads one record; the result is false if any field is null.
    */
   public final boolean readFrom(BinaryReader reader) {
      this.fileSize = reader.readInt(false);
      this.nextIndex = reader.readInt(false);
      this.previousIndex = reader.readInt(false);
      this.directoryIndex = reader.readInt(false);
      this.timeStamp = reader.readInt(false);
      // The name field is 64 bytes wide. The record sizes in the class comment (84 or 88 bytes)
      // count all of it, whatever the string length.
      this.fileName = reader.readTerminatedString(64, false, true);
      // Only the HD edition reads a fifth int here; otherwise extra is 0 and nothing is read. If
      // the edition flag does not match the file, every later record is off by four bytes.
      this.extra = Log.isHdEdition() ? reader.readInt(false) : Integer.valueOf(0);
      return this.fileSize != null && this.nextIndex != null && this.previousIndex != null && this.directoryIndex != null
            && this.timeStamp != null && this.fileName != null && this.extra != null;
   }

   public final String toString() {
      // extra is not printed.
      return String.format("BFFileNameElem: size=%d (%x), next=%d, prev=%d, dir=%d, time=%x, name=%s", this.fileSize, this.fileSize, this.nextIndex, this.previousIndex, this.directoryIndex, this.timeStamp, this.fileName);
   }
}
