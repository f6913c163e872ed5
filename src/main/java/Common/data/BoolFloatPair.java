/*
 * Pairs a Boolean flag with a Float value; getValue unboxes the value, so a null value throws
 * NullPointerException.
 */
package Common.data;

public final class BoolFloatPair {
   private Boolean flag;
   private Float value;

   public final Boolean getFlag() {
      return this.flag;
   }

   public final float getValue() {
      return this.value.floatValue();
   }

   public BoolFloatPair(Boolean flag, Float value) {
      this.flag = flag;
      this.value = value;
   }
}
