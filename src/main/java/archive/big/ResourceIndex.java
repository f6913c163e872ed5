/*
 * Keeps texture elements and track blobs in two lists; each list refuses an element whose index is
 * already present and is searched by linear scan. Each list also has a cursor that starts at -1
 * for one-pass walks. hasNext checks that an element follows the cursor, next moves the cursor
 * forward and returns that element, and reset puts the cursor back to -1.
 */
package archive.big;

import Common.Logger;
import anim.track.TextureElem;
import anim.track.TrackBlob;

import java.util.ArrayList;
import java.util.Iterator;

public final class ResourceIndex extends Logger {
   private int resourceCursor = -1;
   private int fileCursor = -1;
   private ArrayList resources;
   private ArrayList files;

   public ResourceIndex() {
      this.resources = new ArrayList();
      this.files = new ArrayList();
   }

   /**
    * Rejects a resource whose index is already present.
    */
   public final Boolean addResource(TextureElem e) {
      if (this.containsResource(e.getIndex())) {
         return false;
      } else {
         this.resources.add(e);
         return true;
      }
   }

   /**
    * Like addResource, this refuses a blob whose index is already among the files.
    */
   public final Boolean addFile(TrackBlob file) {
      if (this.indexOfFile(file.getIndex()) != null) {
         return false;
      } else {
         this.files.add(file);
         return true;
      }
   }

   public final int getResourceCount() {
      return this.resources.size();
   }

   public final Boolean containsResource(int index) {
      return this.indexOfResource(index) != null;
   }

   /**
    * Takes the resource's index value, not its list position.
    */
   public final TextureElem getResource(Integer i) {
      Integer index;
      if ((index = this.indexOfResource(i)) == null) {
         return null;
      } else {
         return (TextureElem)this.resources.get(index);
      }
   }

   /**
    * Returns the first resource whose format equals format and whose isEnabled is not true; a
    * resource with a null or different format is passed over. For [format 5 enabled, format 5
    * disabled], format 5 gives the second one.
    */
   public final TextureElem findResource(Integer format, boolean useMatchingRealEnabled) {
      int formatValue = format;
      boolean skipEnabled = true;
      int position = 0;
      Integer found = null;
      Iterator iterator = this.resources.iterator();

      while(iterator.hasNext()) {
         TextureElem resource = (TextureElem)iterator.next();
         if (resource.getFormat() == null || !resource.getFormat().equals(formatValue)) {
            ++position;
            continue;
         }

         if (!skipEnabled || !resource.isEnabled().equals(true)) {
            found = position;
            break;
         }

         ++position;
      }

      if (found == null) {
         return null;
      } else {
         return (TextureElem)this.resources.get(found);
      }
   }

   public final Integer indexOfResource(int resIndex) {
      int position = 0;
      Integer found = null;
      Iterator iterator = this.resources.iterator();

      while(iterator.hasNext()) {
         TextureElem resource;
         if ((resource = (TextureElem)iterator.next()).getIndex() == resIndex) {
            found = position;
            break;
         }

         ++position;
      }

      return found;
   }

   /**
    * Looks up a blob by its index value, not its list position, and returns null if none matches.
    */
   public final TrackBlob getFile(Integer i) {
      Integer index;
      if ((index = this.indexOfFile(i)) == null) {
         return null;
      } else {
         return (TrackBlob)this.files.get(index);
      }
   }

   public final Boolean hasNextResource() {
      // With two resources, a cursor of -1 or 0 gives true and a cursor of 1 gives false.
      return this.resourceCursor + 1 > this.resources.size() - 1 ? false : true;
   }

   public final TextureElem nextResource() {
      if (!this.hasNextResource()) {
         return null;
      } else {
         ++this.resourceCursor;
         return (TextureElem)this.resources.get(this.resourceCursor);
      }
   }

   public final void resetResources() {
      this.resourceCursor = -1;
   }

   private Integer indexOfFile(int index) {
      int position = 0;
      Integer found = null;
      Iterator iterator = this.files.iterator();

      while(iterator.hasNext()) {
         TrackBlob file;
         // Null blobs in the list are skipped instead of being dereferenced.
         if ((file = (TrackBlob)iterator.next()) != null && file.getIndex() == index) {
            found = position;
            break;
         }

         ++position;
      }

      return found;
   }

   public final Boolean hasNextFile() {
      return this.fileCursor + 1 > this.files.size() - 1 ? false : true;
   }

   public final TrackBlob nextFile() {
      if (!this.hasNextFile()) {
         return null;
      } else {
         ++this.fileCursor;
         return (TrackBlob)this.files.get(this.fileCursor);
      }
   }

   public final void resetFiles() {
      this.fileCursor = -1;
   }
}
