/*
 * Holds the tables read from an archive's file table, each in its own list in read order:
 * id-to-offset entries, name elements and sub-FAT block headers. The index getters return null
 * past the end, and clear empties all three lists so the index can be refilled.
 */
package archive.big;

import Common.data.FileNameElem;
import anim.track.TrackDecoder;

import java.util.ArrayList;
import java.util.Iterator;

public class ArchiveIndex {
   private final ArrayList entries = new ArrayList();
   private final ArrayList nameElements = new ArrayList();
   private final ArrayList subFatEntries = new ArrayList();

   public final int getEntryCount() {
      return this.entries.size();
   }

   public final void addEntry(KeyOffset e) {
      this.entries.add(e);
   }

   public final int indexOfEntry(KeyOffset elem) {
      return this.entries.indexOf(elem);
   }

   public final KeyOffset getEntry(int index) {
      // An index at or past the size gives null, but a negative index still reaches ArrayList.get
      // and throws.
      return index >= this.entries.size() ? null : (KeyOffset)this.entries.get(index);
   }

   /**
    * Linear scan that returns the first entry whose id equals the given value, or null if none
    * does.
    */
   public final KeyOffset findEntry(int id) {
      Iterator iterator = this.entries.iterator();

      while(true) {
         KeyOffset entry;
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            entry = (KeyOffset)iterator.next();
         } while(entry.getId() != id);

         return entry;
      }
   }

   public final void addNameElement(FileNameElem e) {
      this.nameElements.add(e);
   }

   public final FileNameElem getNameElement(int index) {
      return index >= this.nameElements.size() ? null : (FileNameElem)this.nameElements.get(index);
   }

   public final void addSubFatEntry(SubFatEntry e) {
      this.subFatEntries.add(e);
   }

   public final SubFatEntry getSubFatEntry(int index) {
      return index >= this.subFatEntries.size() ? null : (SubFatEntry)this.subFatEntries.get(index);
   }

   public final void clear() {
      this.entries.clear();
      this.nameElements.clear();
      this.subFatEntries.clear();
   }

   /**
    * Counts only decoders whose runtime class equals c exactly, so subclasses never match, and
    * returns the match at position index, or the first match when index is null; for [A, B, A],
    * class A and index 1, it returns the second A.
    */
   public static TrackDecoder findInstance(ArrayList list, Class c, Integer index) {
      int count = 0;
      Iterator iterator = list.iterator();

      while(iterator.hasNext()) {
         TrackDecoder decoder = (TrackDecoder)iterator.next();
         if (decoder.getClass().equals(c)) {
            // skip matches until the requested one is reached
            if (index != null && count != index) {
               ++count;
               continue;
            }

            return decoder;
         }
      }

      return null;
   }
}
