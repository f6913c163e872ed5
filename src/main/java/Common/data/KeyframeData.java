/*
 * Holds a key, a min and max value, a label, and a values list that the getter hands out live.
 * copy carries all five fields into a new instance. The values list becomes a new list holding the
 * same elements, so adding to one list leaves the other unchanged, but mutable elements stay
 * shared. The label has a setter but no getter.
 */
package Common.data;

import java.util.ArrayList;

public final class KeyframeData {
   private Integer key;
   private Float minValue;
   private Float maxValue;
   private String label;
   private ArrayList values = new ArrayList();

   public final Integer getKey() {
      return this.key;
   }

   public final void setKey(Integer key) {
      this.key = key;
   }

   public final Float getMinValue() {
      return this.minValue;
   }

   public final void setMinValue(Float minValue) {
      this.minValue = minValue;
   }

   public final Float getMaxValue() {
      return this.maxValue;
   }

   public final void setMaxValue(Float maxValue) {
      this.maxValue = maxValue;
   }

   public final void setLabel(String label) {
      this.label = label;
   }

   public final ArrayList getValues() {
      return this.values;
   }

   public final KeyframeData copy() {
      KeyframeData copy = new KeyframeData();
      copy.minValue = this.minValue;
      copy.maxValue = this.maxValue;
      copy.label = this.label;
      if (this.values != null) {
         ArrayList valuesCopy;
         valuesCopy = new ArrayList();
         this.values.forEach(valuesCopy::add);
         copy.values = valuesCopy;
      }
      copy.key = this.key;
      return copy;
   }
}
