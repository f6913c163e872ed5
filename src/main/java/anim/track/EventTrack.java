/*
 * Mutable record of one event track, filled through setters and rendered as text by describe.
 * toString gives the full labelled form; describe(true) gives a short form with only the GAO name,
 * bone id and flags.
 */
package anim.track;

import Common.Logger;

import app.bitstream.SceneObject;

import java.util.ArrayList;

public final class EventTrack extends Logger {
   private Short flags = null;
   private Short boneId = null;
   private Integer frameNum = null;
   private Integer innerUnk = null;
   private Integer gaoId = null;
   private TrackEntry gao = null;
   private String name = null;
   private Byte byteFlag = null;
   private Integer trackSize = null;
   /**
    * getElements returns this raw list itself, so callers add to and read this same list.
    */
   private ArrayList elements = new ArrayList();

   public final void setTrackSize(Integer trackSize) {
      this.trackSize = trackSize;
   }

   public final void setInnerUnk(Integer innerUnk) {
      this.innerUnk = innerUnk;
   }

   public final Integer getGaoId() {
      return this.gaoId;
   }

   public final void setGaoId(Integer gaoId) {
      this.gaoId = gaoId;
   }

   public final TrackEntry getGao() {
      return this.gao;
   }

   public final void setGao(TrackEntry gao) {
      this.gao = gao;
   }

   public final void setName(String name) {
      this.name = name;
   }

   public final void setByteFlag(Byte byteFlag) {
      this.byteFlag = byteFlag;
   }

   public final Short getFlags() {
      return this.flags;
   }

   public final void setFlags(Short flags) {
      this.flags = flags;
   }

   public final Short getBoneId() {
      return this.boneId;
   }

   public final void setBoneId(Short boneId) {
      this.boneId = boneId;
   }

   public final Integer getFrameNum() {
      return this.frameNum;
   }

   public final void setFrameNum(Integer frameNum) {
      this.frameNum = frameNum;
   }

   public final ArrayList getElements() {
      return this.elements;
   }

   @Override
   public final String toString() {
      return this.describe(Boolean.valueOf(false));
   }

   public final String describe(Boolean brief) {
      StringBuilder builder = new StringBuilder();
      if(!brief.booleanValue()) {
         builder.append("Event Track: ");
      }

      // The GAO name is printed only when gaoId is not null, 0 or -1 and the linked entry already
      // holds a decoder.
      if(this.gaoId != null && this.gaoId.intValue() != 0 && this.gaoId.intValue() != -1 && this.gao != null && this.gao.getDecoder() != null) {
         if(!brief.booleanValue()) {
            builder.append("GAO: ");
         }

         // Casts the entry's decoder to SceneObject; a decoder of any other type throws
         // ClassCastException here.
         builder.append(((SceneObject)this.gao.getDecoder()).getTrimmedName());
         if(!brief.booleanValue()) {
            builder.append(" -- ");
         } else {
            builder.append(" ");
         }
      }

      // Shown only in the full form, and only once it has been set.
      if(!brief.booleanValue() && this.innerUnk != null) {
         builder.append("Inner UNK1: ");
         builder.append(this.innerUnk);
         builder.append(" ");
      }

      if(!brief.booleanValue()) {
         // trackSize and boneId are each passed twice so they print in decimal and in hex; unset
         // fields print as null.
         builder.append(String.format("Flags: %x, TrackSize: %d (%x), BoneID: %d (%x), ", new Object[]{this.flags, this.trackSize, this.trackSize, this.boneId, this.boneId}));
         builder.append(String.format("trackFrameNum: %d", new Object[]{this.frameNum}));
      } else {
         // Brief form: for example, boneId 3 and flags 26 give "BID: 3, F: 1a".
         builder.append(String.format("BID: %d, F: %x", new Object[]{this.boneId, this.flags}));
      }

      return builder.toString();
   }
}
