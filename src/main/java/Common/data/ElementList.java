package Common.data;

import java.util.ArrayList;

/**
 * One bucket of a NodeGrid: its BoneTransform entries, newest first.
 */
public final class ElementList {
   /**
    * getItems returns this list itself; callers add and remove through it.
    */
   private ArrayList items = new ArrayList();

   public final ArrayList getItems() {
      return this.items;
   }
}
