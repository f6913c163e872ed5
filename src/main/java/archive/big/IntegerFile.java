/*
 * Loads a whole file as a list of 4-byte ints read with readInt(false), and answers whether a
 * value occurs in it.
 */
package archive.big;

import Common.BinaryReader;
import Common.Logger;

import java.io.File;
import java.util.LinkedList;

public final class IntegerFile extends Logger {
   private File file;
   private LinkedList values;
   private Boolean loaded = false;

   public IntegerFile(File file) {
      this.values = new LinkedList();
      // A missing path or a non-file leaves the list empty and loaded false.
      if (!file.exists()) {
         return;
      }

      if (!file.isFile()) {
         return;
      }

      this.file = file;
      BinaryReader reader = new BinaryReader(file);
      Long length = reader.getLength();
      // A length that is not a multiple of 4 is logged and nothing is loaded; a 12-byte file gives
      // three ints.
      if (length % 4L != 0L) {
         this.log("Invalid spe file size.");
      } else {
         for(int count = (int)(length / 4L); count-- > 0; this.values.add(reader.readInt(false))) {
         }

         this.loaded = true;
      }
   }

   public final Boolean isLoaded() {
      return this.loaded;
   }

   public final Boolean contains(int i) {
      return this.values.contains(i);
   }
}
