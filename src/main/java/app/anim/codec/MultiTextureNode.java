/*
 * Handles a texture record with a material chain: eight fixed fields, then, when memoryAddress is
 * non-zero, a linked run of SubTexture entries that continues while each entry reports a next one.
 * Each texture key other than -1 is added to the loader's resource index once, on both read and
 * write, when an index exists. toString renders the fields and every stored material in list
 * order.
 */
package app.anim.codec;

import Common.IntegerSource;
import Common.data.SubTexture;
import anim.track.BaseTrackDecoder;
import anim.track.TextureElem;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

import java.util.ArrayList;
import java.util.Iterator;

public final class MultiTextureNode extends BaseTrackDecoder implements TrackDecoder, IntegerSource {
  
  private Integer unkOne, unkTwo, vertexColor, unkFour, memoryAddress, flags;
  
  private Float unkFloat1, unkFloat2;
  
  @SuppressWarnings("rawtypes")
  private ArrayList materials;
  
  public MultiTextureNode() {  
  }
  
  public Integer getVertexColor() { return vertexColor; }
  
  /**
   * Exposes the flags field through IntegerSource.
   */
  @Override
  public Integer getValue() { return flags; }  
  
  @SuppressWarnings("rawtypes")
  public ArrayList getMaterials() { return materials; }
  
  @Override
  @SuppressWarnings({ "unchecked" })
  public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
    
    if(super.decode(loader, compressed, writing) == false) { return false; }
    
    if(writing == false) {
      
      // A fresh list on each read drops materials from any earlier read, so the chain is rebuilt
      // from the stream.
      materials = new ArrayList();
      
      unkOne = bits.readInt(false);
      unkTwo = bits.readInt(false);
      vertexColor = bits.readInt(false);        
      unkFloat1 = bits.readFloat(false);
      unkFloat2 = bits.readFloat(false);
      unkFour = bits.readInt(false);      
      memoryAddress = bits.readInt(false);
      flags = bits.readInt(false);
      
    } else {
      writer.writeInt(unkOne);
      writer.writeInt(unkTwo);
      writer.writeInt(vertexColor);
      writer.writeFloat(unkFloat1);
      writer.writeFloat(unkFloat2);
      writer.writeInt(unkFour);
      writer.writeInt(memoryAddress);
      writer.writeInt(flags);
    }
    
    // A zero address means no materials follow; otherwise the do-while handles at least one entry.
    if(memoryAddress != 0) {
      
      Integer idx = 0;
      
      
      SubTexture subTexture;
      do {
        if(writing == false) {
          subTexture = new SubTexture();
          // The entry joins the list before its read, so a failed read still leaves it in
          // materials when false is returned.
          materials.add(subTexture);
          if(subTexture.readFrom(bits) == false) { return false; }          
        } else {
          // Writing walks the list by position and stops on the first entry whose next marker is
          // zero, so the stored markers decide how many entries are written.
          subTexture = (SubTexture) materials.get(idx++);
          subTexture.writeTo(writer);
        }
        
        if(subTexture.getTextureKey().equals(-1) == false && loader.getResourceIndex() != null) {
          // The containment check keeps a key from being registered twice when several materials
          // share it.
          if(loader.getResourceIndex().containsResource(subTexture.getTextureKey().intValue()) == false) {
            loader.getResourceIndex().addResource(new TextureElem(subTexture.getTextureKey().intValue()));
          }        
        }
        
      } while(subTexture.getHasNext() != 0);
    }
    
    return true;
  }
  
  @Override
  public String toString() {
    
    StringBuilder sb = new StringBuilder();
    
    sb.append("-- Multitexture --\n");
    
    sb.append(String.format("unk1: %d (%x)\n", unkOne, unkOne));
    sb.append(String.format("unk2: %d (%x)\n", unkTwo, unkTwo));
    sb.append(String.format("Vertexcolor: %d (%x)\n", vertexColor, vertexColor));
    sb.append(String.format("unkf1: %f\n", unkFloat1));
    sb.append(String.format("unkf2: %f\n", unkFloat2));
    sb.append(String.format("unk4: %d (%x)\n", unkFour, unkFour));
    sb.append(String.format("Memory address (to alloc SubTexture): %x\n", memoryAddress));    
    
    sb.append(String.format("Flags: %d (%x) [%s]\n", 
        flags, 
        flags, 
        ""));
    
    if(materials != null) {
      int cnt = 0;
      Iterator it = materials.iterator();
      while(it.hasNext()) {
        
        SubTexture subTexture = (SubTexture) it.next();
        
        sb.append("-- Material elem #")
          .append(++cnt)
          .append(" --\n")
          .append(subTexture.toString())
          .append("\n");        
      }
    }
    
    return sb.toString();
  }
}
