/*
 * Reads and writes a subtexture record of two shorts and four ints, and unpacks the flag word into
 * render state. readFrom fills the raw fields, checks them, then calls decodeFlags;
 * setSubtextureFlags also re-decodes, so the derived fields stay in step with the flag word.
 * writeTo writes back only the raw fields, in read order, because the derived values are rebuilt
 * from them. toString reports the decoded state and a sample TexTransform matrix.
 */
package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.ByteUtils;
import Common.Logger;
import Common.TexTransform;
import java.nio.ByteBuffer;

public final class SubTexture extends Logger {
   private Short hasNext;
   private Short alphaMaskType;
   private Integer subtextureFlags;
   private Integer transform1;
   private Integer transform2;
   private Integer textureKey;
   private Float transform1Float;
   private Float transform2Float;
   private byte colorSource;
   private byte uvFuncNum;
   private byte zFunc = 0;  // 0: LESS_OR_EQUAL, 1: EQUAL
   private boolean zWriteEnable = false; // true = Enabled, false = Disabled
   private byte samplerAddressU = 1; // Wrap
   private byte samplerAddressV = 1; // Wrap
   private byte samplerMagMinFilter = 1; // Point
   private byte samplerMipFilter = 1; // Point
   private byte colorWriteEnable = 0;
   private byte alphaFunc = 2; // Less
   private byte alphaRef = 0x0;
   private int alphaBlendMode = 0;

   public final Short getHasNext() {
      return this.hasNext;
   }

   public final Short getAlphaMaskType() {
      return this.alphaMaskType;
   }

   public final Integer getSubtextureFlags() {
      return this.subtextureFlags;
   }

   /**
    * Re-runs decodeFlags so the derived state follows the new word; a null argument throws when
    * decodeFlags unboxes it.
    */
   public final void setSubtextureFlags(Integer subtextureFlags) {
      this.subtextureFlags = subtextureFlags;
      this.decodeFlags();
   }

   public final Integer getTransform1() {
      return this.transform1;
   }

   public final Integer getTransform2() {
      return this.transform2;
   }

   public final Integer getTextureKey() {
      return this.textureKey;
   }

   public final byte getColorSource() {
      return this.colorSource;
   }

   public final byte getUvFuncNum() {
      return this.uvFuncNum;
   }

   /**
    * Bits 12 to 15 give colorSource, bits 20 to 23 give uvFuncNum and bits 16 to 19 give
    * alphaBlendMode; the low 12 bits drive depth, sampler, color-write and alpha-test state. For
    * example, flags 0x00035000 give colorSource 5 and alphaBlendMode 3.
    */
   private void decodeFlags() {
      this.colorSource = (byte)(this.subtextureFlags.intValue() >> 12 & 15);
      this.uvFuncNum = (byte)(this.subtextureFlags.intValue() >> 20 & 15);
      int flags = this.subtextureFlags.intValue() & 4095;

      this.zFunc = (flags & 256) != 0 ? (byte)1 : (byte)0;
      // Bit 9 set disables depth writes; bit 9 clear enables them.
      this.zWriteEnable = (~(flags >> 9) & 1) == 1;
      // Bit 0 set gives U the value 1 (shown as wrap) and bit 0 clear gives 3; bit 1 does the same
      // for V. Flags of 1 give U = 1 and V = 3.
      int addressUState = 1 | ~(flags << 1) & 2;
      this.samplerAddressU = addressUState == 3 ? (byte)3 : (byte)1;
      int addressVState = 1 | ~flags & 2;
      this.samplerAddressV = addressVState == 3 ? (byte)3 : (byte)1;
      // Bits 2 and 3 choose 2 (shown as linear) over 1 (point) for the mag/min and mip filters.
      this.samplerMagMinFilter = (flags & 4) != 0 ? (byte)2 : (byte)1;
      this.samplerMipFilter = (flags & 8) != 0 ? (byte)2 : (byte)1;
      // colorWriteEnable is rebuilt from the flags, so bits from an earlier call do not stay.
      this.colorWriteEnable = 0;
      // Bit 5 clear adds 8 and bit 6 clear adds 7, so flags with neither bit set give 15.
      if ((flags & 32) == 0) {
         this.colorWriteEnable = 8;
      }

      if ((flags & 64) == 0) {
         this.colorWriteEnable |= 7;
      }

      // Bit 4 turns on the alpha test. Bit 7 then chooses 2 (shown as less) over 5, and the ref
      // comes from bits 24 to 29, landing as a multiple of 4 from 0 to 252. With bit 4 clear,
      // alphaFunc and alphaRef keep their earlier values.
      if ((flags & 16) != 0) {
         this.alphaFunc = (flags & 128) != 0 ? (byte)2 : (byte)5;
         this.alphaRef = (byte)(this.subtextureFlags.intValue() >> 22 & 252);
      }

      this.alphaBlendMode = this.subtextureFlags.intValue() >> 16 & 15;
   }

   public final int getAlphaBlendMode() {
      return this.alphaBlendMode;
   }

   public final byte getSamplerAddressU() {
      return this.samplerAddressU;
   }

   public final byte getSamplerAddressV() {
      return this.samplerAddressV;
   }

   public final byte getSamplerMagMinFilter() {
      return this.samplerMagMinFilter;
   }

   public final byte getZFunc() {
      return this.zFunc;
   }

   public final boolean isZWriteEnable() {
      return this.zWriteEnable;
   }

   public final byte getColorWriteEnable() {
      return this.colorWriteEnable;
   }

   public final byte getAlphaFunc() {
      return this.alphaFunc;
   }

   /**
    * alphaRef is stored as a signed byte, so 252 is held as -4; the unsigned conversion returns
    * 252.
    */
   public final int getAlphaRef() {
      return Byte.toUnsignedInt(this.alphaRef);
   }

   /**
    * Returns false if any field could not be read; the fields are checked before they are used.
    */
   public final boolean readFrom(BinaryReader reader) {
      this.hasNext = reader.readShort(false);
      this.alphaMaskType = reader.readShort(false);
      this.subtextureFlags = reader.readInt(false);
      this.transform1 = reader.readInt(false);
      this.transform2 = reader.readInt(false);
      this.textureKey = reader.readInt(false);
      if (this.hasNext == null || this.alphaMaskType == null || this.subtextureFlags == null || this.transform1 == null || this.transform2 == null || this.textureKey == null) {
         return false;
      }
      // The Float copies reinterpret the transform words through ByteUtils.intToBytes and a
      // big-endian ByteBuffer; toString is their only reader.
      ByteBuffer buffer = ByteBuffer.wrap(ByteUtils.intToBytes(this.transform1.intValue()));
      this.transform1Float = Float.valueOf(buffer.getFloat());
      buffer = ByteBuffer.wrap(ByteUtils.intToBytes(this.transform2.intValue()));
      this.transform2Float = Float.valueOf(buffer.getFloat());
      this.decodeFlags();
      return true;
   }

   /**
    * Writes the raw fields in the order readFrom reads them, with byte order swapped by
    * BinaryWriter. It unboxes each field, so it needs a successful read first.
    */
   public final void writeTo(BinaryWriter writer) {
      writer.writeShort(this.hasNext);
      writer.writeShort(this.alphaMaskType);
      writer.writeInt(this.subtextureFlags);
      writer.writeInt(this.transform1);
      writer.writeInt(this.transform2);
      writer.writeInt(this.textureKey);
   }

   /**
    * The sample matrix uses scale 0, so any offset marked by flag bits 30 or 31 is multiplied to 0
    * before the wrap and shows as 0. Alpha-test details appear only when flag bit 4 is set, and
    * bit 10 is reported as adding alpha to color.
    */
   public final String toString() {
      TexTransform transform = new TexTransform(this, 0.0F);
      return System.lineSeparator() + String.format("Has next? : %d (%x)", this.hasNext, this.hasNext) + System.lineSeparator() + String.format("Subtexture Flags: %x, ColorSource: %d (%s), UVFuncNum: %d (%s)", this.subtextureFlags, Byte.valueOf(this.colorSource), "", Byte.valueOf(this.uvFuncNum), "") + System.lineSeparator() + String.format("Should we add alpha to color?: %s", (this.subtextureFlags.intValue() & 1024) != 0 ? "yes" : "no") + System.lineSeparator() + String.format("alphaMaskType400: %x", this.alphaMaskType) + System.lineSeparator() + "zFunc: " + (this.zFunc == 0 ? "less or equal" : "equal") + System.lineSeparator() + "zWriteEnable: " + (this.zWriteEnable ? "enabled" : "disabled") + System.lineSeparator() + "samplerStateTypeAddressU: " + (this.samplerAddressU == 1 ? "wrap" : "clamp") + System.lineSeparator() + "samplerStateTypeAddressV: " + (this.samplerAddressV == 1 ? "wrap" : "clamp") + System.lineSeparator() + "samplerStateTypeMagAndMinFilter: " + (this.samplerMagMinFilter == 1 ? "point" : "linear") + System.lineSeparator() + "samplerStateTypeMipFilter: " + (this.samplerMipFilter == 1 ? "point" : "linear") + System.lineSeparator() + String.format("colorWriteEnable: %x (%s)", Byte.valueOf(this.colorWriteEnable), "") + System.lineSeparator() + ((this.subtextureFlags.intValue() & 16) != 0 ? "alphaFunc: " + (this.alphaFunc == 2 ? "less" : "greater") + System.lineSeparator() + String.format("alphaRef: %x (%d)", Byte.valueOf(this.alphaRef), Integer.valueOf(Byte.toUnsignedInt(this.alphaRef))) : "no alphatest") + System.lineSeparator() + String.format("alphaBlendMode: %d (%s)", Integer.valueOf(this.alphaBlendMode), "") + System.lineSeparator() + String.format("Transform1: %x (%f)", this.transform1, this.transform1Float) + System.lineSeparator() + String.format("Transform2: %x (%f)", this.transform2, this.transform2Float) + System.lineSeparator() + String.format("Texture key: %x", this.textureKey, this.textureKey) + System.lineSeparator() + "Texture transformation matrix example: " + transform.getMatrix().toString();
   }
}
