/*
 * Mutable store for one track frame header: the frame length in byte or short width, a 16-bit
 * flags word, a link offset, markers for program code and timed frames, type flags, and compressed
 * and uncompressed vectors, quaternions and a matrix. Setters fill it. The goto queries read bits
 * of the flags word, and describe renders each field that was set as one line of text. Fields left
 * unset stay null and are skipped rather than printed as defaults.
 */
package anim.track;

import Common.Logger;
import Common.data.CompressedQuaternion;
import Common.data.CompressedVector;
import Common.data.Matrix4;
import Common.data.Quaternion;
import Common.data.Vector3;

import java.util.ArrayList;

public final class TrackHeader extends Logger {
   private Integer frameCount = null;
   /**
    * The frame length is held in one of two widths; getFrameLen reads whichever one is set.
    */
   private Byte frameLenByte = null;
   private Short frameLenShort = null;
   /**
    * 16-bit word: bit 9 and bit 10 mark gotos, and bits 12-15 hold the goto id.
    */
   private Short flags = null;
   private Integer linkOffset = null;
   private Integer programCount = null;
   /**
    * getExtra returns this list itself, so callers fill it in place.
    */
   private ArrayList extra = new ArrayList();
   private Short numCalculated = null;
   private Short typeFlags = null;
   private CompressedQuaternion keyMatrixA = null;
   private CompressedVector keyMatrixB = null;
   private CompressedVector keyMatrixC = null;
   private CompressedVector keyMatrixD = null;
   private CompressedVector keyQuatA = null;
   private CompressedQuaternion keyVecA = null;
   private CompressedQuaternion keyVecB = null;
   private Matrix4 case0Matrix = null;
   private Quaternion case0Quaternion = null;
   private Vector3 case3Vec = null;
   private Vector3 case2Vec = null;
   private Vector3 case1Vec = null;
   private Integer timedFrames = null;
   /**
    * getTimedList hands out this list itself, not a copy.
    */
   private ArrayList timedList = new ArrayList();
   private Vector3 uncompVector = null;
   private Quaternion uncompQuaternion = null;

   public final boolean isCurrentGoto() {
      // Bit 9 (0x200) of the flags word; an unset word counts as no flags.
      return this.flags == null?false:(this.flags.shortValue() & 512) != 0;
   }

   public final boolean isAllTrackGoto() {
      // Bit 10 (0x400) of the flags word.
      return this.flags == null?false:(this.flags.shortValue() & 1024) != 0;
   }

   public final boolean isGotoLabel() {
      // A label has a nonzero top nibble and neither goto bit. For example, 0x5000 is a label with
      // id 5, while 0x5200 is a current-track goto.
      return this.flags == null?false:(this.flags.shortValue() & '\uf000') != 0 && (this.flags.shortValue() & 1024) == 0 && (this.flags.shortValue() & 512) == 0;
   }

   public final Byte getGotoId() {
      // The sign-extended short is masked with 0xF000 before the shift, so the id is always 0-15;
      // flags 0x3200 give id 3.
      return this.flags == null?null:Byte.valueOf((byte)((this.flags.shortValue() & '\uf000') >> 12));
   }

   public final CompressedQuaternion getKeyMatrixA() {
      return this.keyMatrixA;
   }

   public final void setKeyMatrixA(CompressedQuaternion keyMatrixA) {
      this.keyMatrixA = keyMatrixA;
   }

   public final void setKeyMatrixB(CompressedVector keyMatrixB) {
      this.keyMatrixB = keyMatrixB;
   }

   public final void setKeyMatrixC(CompressedVector keyMatrixC) {
      this.keyMatrixC = keyMatrixC;
   }

   public final void setKeyMatrixD(CompressedVector keyMatrixD) {
      this.keyMatrixD = keyMatrixD;
   }

   public final void setKeyQuatA(CompressedVector keyQuatA) {
      this.keyQuatA = keyQuatA;
   }

   public final void setKeyVecA(CompressedQuaternion keyVecA) {
      this.keyVecA = keyVecA;
   }

   public final void setKeyVecB(CompressedQuaternion keyVecB) {
      this.keyVecB = keyVecB;
   }

   public final Matrix4 getCase0Matrix() {
      return this.case0Matrix;
   }

   public final void setCase0Matrix(Matrix4 case0Matrix) {
      this.case0Matrix = case0Matrix;
   }

   public final Quaternion getCase0Quaternion() {
      return this.case0Quaternion;
   }

   public final void setCase0Quaternion(Quaternion case0Quaternion) {
      this.case0Quaternion = case0Quaternion;
   }

   public final Vector3 getCase3Vec() {
      return this.case3Vec;
   }

   public final void setCase3Vec(Vector3 case3Vec) {
      this.case3Vec = case3Vec;
   }

   public final Vector3 getCase2Vec() {
      return this.case2Vec;
   }

   public final void setCase2Vec(Vector3 case2Vec) {
      this.case2Vec = case2Vec;
   }

   public final Vector3 getCase1Vec() {
      return this.case1Vec;
   }

   public final void setCase1Vec(Vector3 case1Vec) {
      this.case1Vec = case1Vec;
   }

   public final Integer getTimedFrames() {
      return this.timedFrames;
   }

   public final void setTimedFrames(Integer timedFrames) {
      this.timedFrames = timedFrames;
   }

   public final ArrayList getTimedList() {
      return this.timedList;
   }

   public final Short getTypeFlags() {
      return this.typeFlags;
   }

   public final void setTypeFlags(Short typeFlags) {
      this.typeFlags = typeFlags;
   }

   public final void setNumCalculated(Short numCalculated) {
      this.numCalculated = numCalculated;
   }

   public final Integer getProgramCount() {
      return this.programCount;
   }

   public final void setProgramCount(Integer programCount) {
      this.programCount = programCount;
   }

   public final ArrayList getExtra() {
      return this.extra;
   }

   public final void setFrameLenByte(Byte frameLenByte) {
      this.frameLenByte = frameLenByte;
   }

   public final void setFrameLenShort(Short frameLenShort) {
      this.frameLenShort = frameLenShort;
   }

   public final Short getFlags() {
      return this.flags;
   }

   public final void setFlags(Short flags) {
      this.flags = flags;
   }

   public final void setLinkOffset(Integer linkOffset) {
      this.linkOffset = linkOffset;
   }

   public final int getFrameLen() {
      // The byte form wins when both are set. Both are read unsigned, so a stored byte of -56
      // gives 200; with neither set the result is 0.
      if(this.frameLenByte != null) {
         return Byte.toUnsignedInt(this.frameLenByte.byteValue());
      } else {
         return this.frameLenShort != null?Short.toUnsignedInt(this.frameLenShort.shortValue()):0;
      }
   }

   public final void setUncompVector(Vector3 uncompVector) {
      this.uncompVector = uncompVector;
   }

   public final Quaternion getUncompQuaternion() {
      return this.uncompQuaternion;
   }

   public final void setUncompQuaternion(Quaternion uncompQuaternion) {
      this.uncompQuaternion = uncompQuaternion;
   }

   public final String describe() {
      // Appends one line per field that is set, in a fixed order, then the goto lines; a header
      // with nothing set yields an empty string.
      StringBuilder builder = new StringBuilder();
      if(this.frameLenByte != null) {
         // Both frame-length lines appear if both widths were set.
         builder.append(String.format("trackFrameLen: %d (stored as byte)\n", new Object[]{Integer.valueOf(Byte.toUnsignedInt(this.frameLenByte.byteValue()))}));
      }

      if(this.frameLenShort != null) {
         builder.append(String.format("trackFrameLen: %d (stored as short)\n", new Object[]{Integer.valueOf(Short.toUnsignedInt(this.frameLenShort.shortValue()))}));
      }

      if(this.flags != null) {
         // Only bits 0-11 are listed, because bits 12-15 hold the goto id; %x prints a negative
         // Short as its 16-bit pattern. Flags 0x1201 print as "0x1201 [1, ][200, ]".
         builder.append(String.format("shortTrackFrameFlags: 0x%x %s\n", new Object[]{this.flags, this.formatFlags(0, Short.toUnsignedInt(this.flags.shortValue()), 12)}));
      }

      if(this.linkOffset != null) {
         builder.append(String.format("trackElemLinkToDataOffset: 0x%x (%d)\n", new Object[]{this.linkOffset, this.linkOffset}));
      }

      if(this.programCount != null) {
         // Program code and timed frames are reported only as present, not by value.
         builder.append("Has programcode\n");
      }

      if(this.numCalculated != null) {
         builder.append(String.format("numCalculated: 0x%x (%d)\n", new Object[]{this.numCalculated, this.numCalculated}));
      }

      if(this.typeFlags != null) {
         // Type flags are listed across all 32 bits of their unsigned value.
         builder.append(String.format("trackFrameTypeFlags: 0x%x %s\n", new Object[]{this.typeFlags, this.formatFlags(1, Short.toUnsignedInt(this.typeFlags.shortValue()), 32)}));
      }

      if(this.case0Matrix != null) {
         builder.append("part3case0matrix: ").append(this.case0Matrix).append("\n");
      }

      if(this.case0Quaternion != null) {
         builder.append("part3case0quaternion: ").append(this.case0Quaternion).append("\n");
      }

      if(this.case3Vec != null) {
         builder.append("part3case3vec: ").append(this.case3Vec).append("\n");
      }

      if(this.case2Vec != null) {
         builder.append("part3case2vec: ").append(this.case2Vec).append("\n");
      }

      if(this.case1Vec != null) {
         builder.append("part3case1vec: ").append(this.case1Vec).append("\n");
      }

      if(this.uncompVector != null) {
         builder.append("Uncompressed Vector: ").append(this.uncompVector).append("\n");
      }

      if(this.uncompQuaternion != null) {
         builder.append("Uncompressed Quaternion: ").append(this.uncompQuaternion).append("\n");
      }

      if(this.timedFrames != null) {
         builder.append("Has timed frames\n");
      }

      if(this.isAllTrackGoto()) {
         // The all-track and current goto lines both appear when both bits are set; isGotoLabel
         // excludes both, so the label line never joins them.
         builder.append("is an all track goto node, id: ").append(this.getGotoId()).append("\n");
      }

      if(this.isCurrentGoto()) {
         builder.append("is a current track goto node, id: ").append(this.getGotoId()).append("\n");
      }

      if(this.isGotoLabel()) {
         builder.append("is a goto label, id: ").append(this.getGotoId()).append("\n");
      }

      return builder.toString();
   }

   // Lists each set bit of the value as "[bit, name]"; the names are left empty.
   private String formatFlags(int kind, int value, int bitCount) {
      StringBuilder builder = new StringBuilder();
      // A negative bit count yields an empty string.
      if(bitCount < 0) {
         return builder.toString();
      } else {
         if(bitCount > 32) {
            // Capped at 32 because Java masks shift distances, so 1 << 32 would equal 1.
            bitCount = 32;
         }

         // The loop ends early once every set bit has been subtracted. For example, value 5 with
         // 12 bits gives "[1, ][4, ]" and stops after bit 2.
         for(int bit = 0; value != 0 && bit < bitCount; ++bit) {
            if((value & 1 << bit) != 0) {
               builder.append(String.format("[%x, %s]", new Object[]{Integer.valueOf(1 << bit), ""}));
               value -= 1 << bit;
            }
         }

         return builder.toString();
      }
   }
}
