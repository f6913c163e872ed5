/*
 * Reads and writes a material id followed by three float multipliers, in the same order both ways.
 * readFrom succeeds only when all four reads returned non-null values. writeTo unboxes the fields,
 * so it needs a successful read first, and BinaryWriter stores the floats byte-swapped like ints.
 */
package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

public final class ModifierSpriteBankProperties extends Logger {
   private Integer matId;
   private Float dimensionSize1Multiplier;
   private Float randomFactorMultiplier;
   private Float dimensionSize2Multiplier;

   public final boolean readFrom(BinaryReader reader) {
      this.matId = reader.readInt(false);
      this.dimensionSize1Multiplier = reader.readFloat(false);
      this.randomFactorMultiplier = reader.readFloat(false);
      this.dimensionSize2Multiplier = reader.readFloat(false);
      return this.matId != null && this.dimensionSize1Multiplier != null && this.randomFactorMultiplier != null && this.dimensionSize2Multiplier != null;
   }

   public final void writeTo(BinaryWriter writer) {
      writer.writeInt(this.matId);
      writer.writeFloat(this.dimensionSize1Multiplier);
      writer.writeFloat(this.randomFactorMultiplier);
      writer.writeFloat(this.dimensionSize2Multiplier);
   }

   public final String toString() {
      return String.format("ModifierSPGSpriteBankPropertiesData: matID: %d, dimensionSize1Multiplier: %f, randomFactorMultiplier: %f, dimensionSize2Multiplier: %f", this.matId, this.dimensionSize1Multiplier, this.randomFactorMultiplier, this.dimensionSize2Multiplier);
   }
}
