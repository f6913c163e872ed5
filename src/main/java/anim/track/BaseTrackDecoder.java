/*
 * Abstract base for track decoders that TrackLoader runs. decode stores the loader, its reader and
 * writer, and the compressed flag in protected fields that subclasses read afterwards, so it must
 * run before readLength.
 */
package anim.track;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

public abstract class BaseTrackDecoder extends Logger {
   protected TrackLoader loader;
   protected Boolean compressed;
   protected BinaryReader bits;
   protected BinaryWriter writer;
   protected Integer trackId = null;
   private Boolean done = Boolean.valueOf(false);

   public boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
      this.compressed = compressed;
      this.loader = loader;
      this.bits = this.loader.getBits();
      this.writer = this.loader.getWriter();
      // True when not writing; when writing, true only after setDone(true) has been called.
      return !writing.booleanValue() || this.done.booleanValue();
   }

   public final void setDone(Boolean done) {
      this.done = done;
   }

   public final Long readLength() {
      // When compressed, the length is read from the stream as an int and widened to long, or null
      // if that read yields null; otherwise it is the reader's whole length.
      if(this.compressed.booleanValue()) {
         Integer value;
         return (value = this.bits.readInt(false)) == null?null:Long.valueOf(value.intValue());
      } else {
         return Long.valueOf(this.bits.getLength());
      }
   }

   public final void setTrackId(Integer trackId) {
      this.trackId = trackId;
   }

   public final Integer getTrackId() {
      return this.trackId;
   }
}
