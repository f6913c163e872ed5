package app.anim.codec;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.TypeDispatcher;

@SuppressWarnings("unused")
public final class ChunkRefs extends BaseTrackDecoder implements TrackDecoder {
  
  private Integer count = 0;
  
  private TrackEntry[] refs;
  
  private Integer[] values = null;
  
  public ChunkRefs() {    
  }
  
  public TrackEntry[] getRefs() { return refs; }
  
  @Override
  public final boolean decode(TrackLoader loader, Boolean directLoad, Boolean encode) {
    
    if(super.decode(loader, directLoad, encode) == false) { return false; }
    
    if(encode == false) {
      count = bits.readInt(false);
    } else {
      frames.writeInt(count);   
    }
    
    Integer cnt = count > 255 ? 0 : count;    
    if(encode == false && cnt > 0) {
      values = new Integer[cnt];
      refs = new TrackEntry[cnt];
    }
    
    for(int a = 0; a < cnt; ++a) {
      
      Integer index = 0;
      TrackEntry ref;
      
      if(encode == false) {
        index = bits.readInt(false);
        values[a] = index;
      } else {
        index = values[a];
        frames.writeInt(index);
      }
      
      if(encode == false) {
        ref = new TrackEntry(index, TypeDispatcher.class);
        refs[a] = ref;
      } else {
        ref = refs[a];        
      }
      
      loader.addEntry(ref);
      
    }
    
    return true;
  }
}
