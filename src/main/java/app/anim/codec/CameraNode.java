/*
 * Handles a camera record: once the base decode succeeds, one integer and one Vector3 are read
 * from the bit stream, or the stored pair is written back in the same order.
 */
package app.anim.codec;

import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class CameraNode extends BaseTrackDecoder implements TrackDecoder {
  
  private Integer unkFlags;
  
  private Vector3 unknowns;
  
  public CameraNode() {  
  }
    
  @Override
  public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
    
    if(super.decode(loader, compressed, writing) == false) { return false; }
    
    if(writing == false) {
      unkFlags = bits.readInt(false);        
      unknowns = new Vector3();
      // A failed vector read aborts with false, leaving the integer field already set.
      if(unknowns.read(bits) == false) { 
        return false;
      }
    } else {
      writer.writeInt(unkFlags);
      unknowns.write(writer);
    }
    
    return true;
  }
  
  @Override
  public final String toString() {
    return String.format("Camera: unk1: %d (%x) %s", unkFlags, unkFlags, unknowns);
  }
}
