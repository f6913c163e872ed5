/*
 * Handles a texture record of eight fixed fields read or written in the same order, and registers
 * its texture key with the loader's resource index. toString lists the fields for inspection, and
 * getValue exposes the flags through IntegerSource.
 */
package app.anim.codec;

import Common.IntegerSource;
import anim.track.BaseTrackDecoder;
import anim.track.TextureElem;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public final class SingleTextureNode extends BaseTrackDecoder implements TrackDecoder, IntegerSource {
  
  private Integer unkOne, unkTwo, vertexColor, unkFour, textureKey, flags;
  
  private Float unkFloat1, unkFloat2;
  
  public SingleTextureNode() {   
  }
  
  @Override
  public Integer getValue() { return flags; }

  @Override
  public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
    
    if(super.decode(loader, compressed, writing) == false) { return false; }
    
    // Writing emits the fields kept from an earlier read, so a read must come first.
    if(writing == false) { 
      
      unkOne = bits.readInt(false);
      unkTwo = bits.readInt(false);
      vertexColor = bits.readInt(false);      
      unkFloat1 = bits.readFloat(false);
      unkFloat2 = bits.readFloat(false);
      unkFour = bits.readInt(false);      
      textureKey = bits.readInt(false);
      flags = bits.readInt(false);
      
    } else {
      writer.writeInt(unkOne);
      writer.writeInt(unkTwo);
      writer.writeInt(vertexColor);
      writer.writeFloat(unkFloat1);
      writer.writeFloat(unkFloat2);
      writer.writeInt(unkFour);
      writer.writeInt(textureKey);
      writer.writeInt(flags);
    }
    
    // A key of -1 means no texture, and nothing is registered when the loader has no resource
    // index; the containment check adds each key at most once, so a key already registered, for
    // instance by an earlier read, is left alone.
    if(textureKey.equals(-1) == false && loader.getResourceIndex() != null) {
      if(loader.getResourceIndex().containsResource(textureKey.intValue()) == false) {
        loader.getResourceIndex().addResource(new TextureElem(textureKey.intValue()));
      }
    }    
    
    return true;
  }

  @Override
  public String toString() {
    
    StringBuilder sb = new StringBuilder();
    
    sb.append("-- Singletexture --\n");
    
    sb.append(String.format("unk1: %d (%x)\n", unkOne, unkOne));
    sb.append(String.format("unk2: %d (%x)\n", unkTwo, unkTwo));
    sb.append(String.format("Vertexcolor: %d (%x)\n", vertexColor, vertexColor));
    sb.append(String.format("unkf1: %f\n", unkFloat1));
    sb.append(String.format("unkf2: %f\n", unkFloat2));
    sb.append(String.format("unk4: %d (%x)\n", unkFour, unkFour));
    sb.append(String.format("Texture key: %x\n", textureKey, textureKey));
    
    sb.append(String.format("Flags: %d (%x) [%s]\n", 
        flags, 
        flags, 
        ""));
         
    return sb.toString();
  }
}
