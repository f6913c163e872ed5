/*
 * Reads a BIG archive that may be split over several part files, treating the parts as one
 * continuous byte range. Opening reads a header from the first part, sets the global HD flag from
 * the version, and walks a chain of sub-FAT blocks to fill an ArchiveIndex with id/offset entries.
 * Only then are the other parts opened and the archive marked open. Reads go through
 * readLengthPrefixed, which takes a 4-byte length at an offset and then pulls that many bytes with
 * readRange, crossing part boundaries as needed.
 */
package archive.big;

import Common.BinaryReader;
import Common.ByteUtils;
import Common.Log;
import Common.Logger;
import Common.data.FileNameElem;
import anim.track.TrackLoader;

import java.io.File;
import java.nio.ByteBuffer;

public final class BigArchive extends Logger {
   /**
    * One reader per part, in the order the files were given; index 0 holds the header and file
    * table.
    */
   private BinaryReader[] streams;
   private boolean opened = false;
   private Integer archiveSize = Integer.valueOf(0);
   private Integer fileCount = Integer.valueOf(0);
   private Integer firstFileIndex = Integer.valueOf(-1);
   private Integer version = Integer.valueOf(0);
   private Integer fatOffset = Integer.valueOf(0);
   private Integer subFatOffset = Integer.valueOf(0);
   private Integer unknownField1 = Integer.valueOf(0);
   private Integer unknownField2 = Integer.valueOf(0);
   private Integer unknownField3 = Integer.valueOf(0);
   private Integer directoryCount = Integer.valueOf(0);
   private File firstFile;
   private File[] fileList;
   private ArchiveIndex fileTable = null;

   /**
    * Open failures are only logged here, so callers must check isOpen.
    */
   public BigArchive(File archive) {
      this.open(new File[]{archive});
   }

   public BigArchive(File[] files) {
      this.open(files);
   }

   public final Integer getFirstFileIndex() {
      return this.firstFileIndex;
   }

   /**
    * The header value stored in fileCount is used as the number of chained sub-FAT blocks. The
    * first block is read from where header reading left the stream, and each later block from the
    * previous one's nextFatPos; a nextFatPos of -1 or a failed seek ends the read as an
    * inconsistency. A second pass seeks to each block's fatPos and reads its fileNumber id/offset
    * pairs.
    */
   private boolean readFileTable() {
      if (this.fileTable != null) {
         this.fileTable.clear();
         this.fileTable = null;
      }

      this.fileTable = new ArchiveIndex();
      if (this.fileCount.intValue() <= 0) {
         return false;
      } else {
         for(int i = 0; i < this.fileCount.intValue(); ++i) {
            if (i > 0 && this.fileTable.getSubFatEntry(i - 1).getNextFatPos().intValue() == -1
                  || i > 0 && !this.streams[0].seek(this.fileTable.getSubFatEntry(i - 1).getNextFatPos().intValue())) {
               this.log("BF file FAT table inconsistency.");
               return false;
            }

            // Arguments are evaluated left to right, so the six ints fill fileNumber, unknown1,
            // fatPos, nextFatPos, unknown2 and unknown3 in that order.
            SubFatEntry subFatEntry = new SubFatEntry(this.streams[0].readInt(false), this.streams[0].readInt(false), this.streams[0].readInt(false),
                  this.streams[0].readInt(false), this.streams[0].readInt(false), this.streams[0].readInt(false));
            this.log(subFatEntry);
            if (subFatEntry.getFatPos() == null || subFatEntry.getFileNumber() == null || subFatEntry.getNextFatPos() == null || subFatEntry.getUnknown1() == null
                  || subFatEntry.getUnknown2() == null || subFatEntry.getUnknown3() == null) {
               this.log("BF file FAT table read error.");
               return false;
            }

            this.fileTable.addSubFatEntry(subFatEntry);
         }

         KeyOffset keyOffset;
         for(int i = 0; i < this.fileCount.intValue(); ++i) {
            this.streams[0].seek(this.fileTable.getSubFatEntry(i).getFatPos().intValue());

            for(int j = 0; j < this.fileTable.getSubFatEntry(i).getFileNumber().intValue(); ++j) {
               // The first int read is the offset and the second is the id.
               keyOffset = new KeyOffset(this.streams[0].readInt(false), this.streams[0].readInt(false));
               if (keyOffset.getOffset() == null || keyOffset.getId() == null) {
                  this.log("BF key to file offset list read error.");
                  return false;
               }

               this.fileTable.addEntry(keyOffset);
            }

            // Name elements and directory records are read only when console output is on;
            // readEntry and readFile use only the id/offset entries.
            if (Log.isConsoleOutput()) {
               // name entries start 8 bytes per directoryCount past the FAT position
               int namesPos = (this.directoryCount << 1 << 2) + this.fileTable.getSubFatEntry(i).getFatPos();
               this.streams[0].seek(namesPos);

               for(int j = 0; j < this.fileTable.getSubFatEntry(i).getFileNumber(); ++j) {
                  FileNameElem nameElem = new FileNameElem();
                  // A failed name read is logged, but the element is still added, so each block
                  // adds fileNumber name elements.
                  if (!nameElem.readFrom(this.streams[0])) {
                     this.log("BFFileNameElem read failed.");
                  }

                  this.log(nameElem);
                  this.fileTable.addNameElement(nameElem);
               }

               // Each directory record is 88 bytes when the HD flag is on, which open sets for
               // version 37, and 84 bytes otherwise.
               this.streams[0].seek(namesPos + this.directoryCount * (Log.isHdEdition() ? 88 : 84));

               Integer dirValue;
               // Records are logged until one starts with a zero int; the rest of each record is
               // four ints and a terminated string with a limit of 64, read in argument order.
               for(dirValue = this.streams[0].readInt(false); !dirValue.equals(0); dirValue = this.streams[0].readInt(false)) {
                  this.logFormat(
                     "ProjectDirectories: %8x, %8x, %8x, %8x, %8x, %s",
                     dirValue,
                     this.streams[0].readInt(false),
                     this.streams[0].readInt(false),
                     this.streams[0].readInt(false),
                     this.streams[0].readInt(false),
                     this.streams[0].readTerminatedString(64, false, true)
                  );
               }
            }
         }

         return true;
      }
   }

   public final ArchiveIndex getFileTable() {
      return this.fileTable;
   }

   public final boolean isOpen() {
      return this.opened;
   }

   public final File getFile() {
      return this.firstFile;
   }

   public final Integer getVersion() {
      return this.version;
   }

   /**
    * After the BIG tag, the header is read in a fixed order: version, archive size, FAT offset,
    * sub-FAT offset, three unlabeled ints, directory count, block count and first file index. Once
    * the first reader is open, every failure closes the files and returns false. The archive is
    * marked opened only after the table is read and every extra part is open.
    */
   private boolean open(File[] file) {
      if (file != null && file.length != 0) {
         this.streams = new BinaryReader[file.length];
         if (this.opened) {
            this.closeFiles();
         }

         this.firstFile = file[0];
         this.fileList = file;
         this.streams[0] = new BinaryReader(file[0]);
         if (!this.streams[0].isOpen()) {
            return false;
         } else if (!"BIG".equals(this.streams[0].readTerminatedString(4, false, true))) {
            this.log("invalid file.");
            this.closeFiles();
            return false;
         } else {
            this.version = this.streams[0].readInt(false);
            this.archiveSize = this.streams[0].readInt(false);
            this.fatOffset = this.streams[0].readInt(false);
            this.subFatOffset = this.streams[0].readInt(false);
            this.unknownField1 = this.streams[0].readInt(false);
            this.unknownField2 = this.streams[0].readInt(false);
            this.unknownField3 = this.streams[0].readInt(false);
            this.directoryCount = this.streams[0].readInt(false);
            this.fileCount = this.streams[0].readInt(false);
            this.firstFileIndex = this.streams[0].readInt(false);
            // Version 37 switches on the HD edition flag, which also changes the directory
            // record size read in readFileTable.
            if (this.version.equals(37)) {
               this.log("Detected HD edition, enabling HD specific quirks.");
               Log.setHdEdition(true);
            } else {
               this.log("Detected game original edition.");
               Log.setHdEdition(false);
            }

            if (!this.readFileTable()) {
               this.log("FAT table read failed.");
               this.closeFiles();
               return false;
            } else if (!this.openAdditionalFiles(file)) {
               this.log("Opening additional files failed.");
               this.closeFiles();
               return false;
            } else {
               this.opened = true;
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Opens the parts after the first in order; the first part that fails to open fails the whole
    * open.
    */
   private boolean openAdditionalFiles(File[] file) {
      if (file.length > 1) {
         for(int i = 1; i < file.length; ++i) {
            this.streams[i] = new BinaryReader(file[i]);
            if (!this.streams[i].isOpen()) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Sum of all part lengths, used by readLengthPrefixed as the bound for a read.
    */
   private long getTotalSize() {
      long total = 0L;

      for(int i = 0; i < this.fileList.length; ++i) {
         total += this.streams[i].getLength();
      }

      return total;
   }

   /**
    * Here pos counts from the start of the first part, with the parts laid end to end. The first
    * loop finds the part that holds pos and makes the position local to it; for parts of 100 and
    * 50 bytes, pos 120 gives part 1 at local 20. The second loop reads to the end of each part,
    * seeks the next part to 0 and goes on, and returns null if the parts run out first.
    */
   private byte[] readRange(long pos, long length) {
      long endPos = 0L;
      long written = 0L;
      long localPos = pos;
      long remaining = length;
      if (!this.opened) {
         return null;
      } else if (this.streams == null) {
         return null;
      } else if (length < 0L || length > Integer.MAX_VALUE - 8) {
         this.log("Invalid length: " + length);
         return null;
      } else {
         byte[] result = new byte[(int)length];

         // find the part file that holds pos
         int i;
         for(i = 0; i < this.streams.length; ++i) {
            endPos += this.streams[i].getLength();
            if (pos < endPos) {
               break;
            }

            // A pos at or past the end of the last part gives null.
            if (i >= this.streams.length - 1) {
               return null;
            }

            localPos -= this.streams[i].getLength();
         }

         if (!this.streams[i].seek(localPos)) {
            return null;
         } else {
            for(; i < this.streams.length; ++i) {
               long chunk;
               if (pos + written + remaining > endPos) {
                  // This is the number of bytes left in the current part; for example, position
                  // 90, remaining 30 and endPos 100 give 10.
                  chunk = remaining - (pos + written + remaining - endPos);
                  chunk = Math.min(chunk, remaining);
               } else {
                  chunk = remaining;
               }

               byte[] chunkData = this.streams[i].readBytes((int)chunk, false);
               System.arraycopy(chunkData, 0, result, (int)written, (int)chunk);
               written += chunk;
               localPos += chunk;
               if (chunk == remaining) {
                  remaining = 0L;
                  break;
               }

               if (i < this.streams.length - 1) {
                  endPos += this.streams[i + 1].getLength();
                  this.streams[i + 1].seek(0L);
               }

               remaining -= chunk;
            }

            if (remaining != 0L) {
               this.log("Not enough data to read.");
               return null;
            } else {
               return result;
            }
         }
      }
   }

   /**
    * The raw int is passed through ByteUtils.swapInt and then read as unsigned, so large values
    * become large positive lengths, which readRange later refuses. A zero length, or one whose end
    * passes the total size of the parts, gives null; for offset 10 and length 20, the parts must
    * hold at least 34 bytes.
    */
   public final byte[] readLengthPrefixed(long offset) {
      if (!this.opened) {
         return null;
      } else if (this.streams == null) {
         return null;
      } else {
         byte[] header = this.readRange(offset, 4L);
         if (header == null) {
            return null;
         } else {
            int rawLength = ByteUtils.swapInt(ByteBuffer.wrap(header).getInt());
            long length = Integer.toUnsignedLong(rawLength);
            if (length <= 0L) {
               this.log("Length read failed: returned " + length);
               return null;
            } else if (offset + 4L + length > this.getTotalSize()) {
               this.log("Invalid length: " + length);
               return null;
            } else {
               return this.readRange(offset + 4L, length);
            }
         }
      }
   }

   /**
    * An index of -1 or one past the table gives null. With process set and an id that
    * TrackLoader.isSupportedTrack accepts, the bytes go through TrackLoader.decompress; otherwise
    * they are returned as stored.
    */
   public static byte[] readEntry(BigArchive archive, int i, boolean process) {
      if (i != -1 && archive.fileTable.getEntryCount() > i) {
         if (TrackLoader.isSupportedTrack(archive.fileTable.getEntry(i).getId()) && process) {
            byte[] data = archive.readLengthPrefixed(archive.fileTable.getEntry(i).getOffset());
            return TrackLoader.decompress(data);
         } else {
            return archive.readLengthPrefixed(archive.fileTable.getEntry(i).getOffset());
         }
      } else {
         return null;
      }
   }

   /**
    * An unknown id gives a null entry, and indexOf then returns -1 as long as the list holds no
    * null, so readEntry returns null. Decompression is always requested.
    */
   public final byte[] readFile(int id) {
      KeyOffset entry = this.fileTable.findEntry(id);
      int index = this.fileTable.indexOfEntry(entry);
      return readEntry(this, index, true);
   }

   /**
    * Closes every part opened so far and returns false if any close fails; the archive then counts
    * as closed and refuses reads.
    */
   public final boolean closeFiles() {
      boolean closed = true;
      if (this.streams != null && this.streams.length != 0) {
         for(int i = 0; i < this.streams.length; ++i) {
            if (this.streams[i] != null && !this.streams[i].close()) {
               closed = false;
            }
         }
      }

      // The readers array is kept, but firstFile is cleared, so getFile returns null after a
      // close.
      this.firstFile = null;
      this.opened = false;
      return closed;
   }
}
