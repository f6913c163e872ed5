/*
 * Handles a light record of seven fixed fields (flags, colour, four floats, a key) and, when the
 * key is not -1, links a SceneObject track entry to the loader. Read and write paths walk the
 * fields in the same order, and toString summarises the light type chosen by the low flag bits.
 */
package app.anim.codec;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;

public final class LightNode extends BaseTrackDecoder implements TrackDecoder {
  
  private TrackEntry gaoRef;
  
  private Integer lightFlags, color, gaoKey;
  
  private Float startDist, endDist, density, fade;
  
  public LightNode() {   
  }
  
  public Integer getColor() { return color; }
    
  @Override
  public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
    
    if(super.decode(loader, compressed, writing) == false) { return false; }
    
    if(writing == false) {
      lightFlags = bits.readInt(false);
      color = bits.readInt(false);      
      startDist = bits.readFloat(false);
      endDist = bits.readFloat(false);
      density = bits.readFloat(false);
      fade = bits.readFloat(false);      
      gaoKey = bits.readInt(false);
    } else {
      writer.writeInt(lightFlags);
      writer.writeInt(color);      
      writer.writeFloat(startDist);
      writer.writeFloat(endDist);
      writer.writeFloat(density);
      writer.writeFloat(fade);      
      writer.writeInt(gaoKey);
    }
    
    // A key of -1 means no linked object; otherwise the entry built on read is registered again on
    // every write, so writing needs a prior read.
    if(gaoKey != -1) {      
      if(writing == false) {
        this.gaoRef = new TrackEntry(gaoKey, SceneObject.class);        
      }
      loader.addEntry(gaoRef);
    }
    
    return true;
  }
  
  @Override
  public final String toString() {
    
    StringBuilder lBuilder = new StringBuilder();
    
    if(lBuilder.length() > 0) { lBuilder.append(", "); }   
    // The low three bits choose the type: flags 0x12 gives 0x12 & 7 = 2, a spot light; values 4 to
    // 7, or null flags mapped to -1, fall to the default.
    switch(lightFlags == null ? -1 : lightFlags & 7) {
      case 0: {
        lBuilder.append("Omni light");
        break;
      }
      case 1: {
        lBuilder.append("Direct light");
        break;
      }
      case 2: {
        lBuilder.append("Spot light");
        break;
      }
      
      case 3: {
        lBuilder.append("Fog");
        break;
      }
        
      default: {
        lBuilder.append("unknown light");
        break;
      }        
    }   
    
    return String.format("Light: flags: %x%s, color: %x, start: %f, end: %f, density: %f, f4: %f, GAO Key: %x", 
        lightFlags,
        lBuilder.length() > 0 ? " [" + lBuilder.toString() + "]" : "",
        color,
        startDist,
        endDist,
        density,
        fade,
        gaoKey
      );   
  }
}
