/*
 * Holds an index with a list of indices and a list of Vector3 points; the getters hand out the
 * live lists, so callers edit them in place. copy builds new lists: the index entries are carried
 * over as they are, while each point is rebuilt as a new Vector3 from its coordinates, so editing
 * a copied point leaves the original alone.
 */
package Common.data;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class IntListHolder {
   private Integer index;
   private ArrayList indices;
   private ArrayList points;

   public IntListHolder() {
      this.index = Integer.valueOf(0);
      this.indices = new ArrayList();
      this.points = new ArrayList();
   }

   public final Integer getIndex() {
      return this.index;
   }

   public final void setIndex(Integer index) {
      this.index = index;
   }

   public final ArrayList getIndices() {
      return this.indices;
   }

   public final ArrayList getPoints() {
      return this.points;
   }

   public final IntListHolder copy() {
      IntListHolder copy = new IntListHolder();
      if (this.indices != null) {
         ArrayList indicesCopy;
         indicesCopy = new ArrayList();
         this.indices.forEach(indicesCopy::add);
         copy.indices = indicesCopy;
      }

      if (this.points != null) {
         ArrayList pointsCopy;
         pointsCopy = new ArrayList();
         this.points.forEach((Consumer<Vector3>) (point) -> {
            pointsCopy.add(new Vector3(point.getX(), point.getY(), point.getZ()));
         });
         copy.points = pointsCopy;
      }
      copy.index = this.index;
      return copy;
   }
}
