/*
 * Keeps integer ids in insertion order, including duplicates, and answers membership by value.
 */
package archive.big;

import Common.Logger;

import java.util.LinkedList;

public final class IdList extends Logger {
   private LinkedList ids = new LinkedList();

   public final void addId(Integer id) {
      this.ids.add(id);
   }

   public final Boolean containsId(int id) {
      return this.ids.contains(id);
   }
}
