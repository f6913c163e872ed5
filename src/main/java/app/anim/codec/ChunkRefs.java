/*
 * Reads or writes a counted list of integer indices and turns each into a TrackEntry typed with
 * TypeDispatcher, registering every entry with the loader in both directions. Writing replays the
 * values and entries kept from an earlier read, so a read must come first.
 */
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
  public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
    
    if(super.decode(loader, compressed, writing) == false) { return false; }
    
    if(writing == false) {
      count = bits.readInt(false);
    } else {
      writer.writeInt(count);   
    }
    
    // Counts above 255 are treated as zero, so no entries follow; e.g. a count of 300 is still
    // written back but yields no refs.
    Integer cnt = count > 255 ? 0 : count;    
    if(writing == false && cnt > 0) {
      values = new Integer[cnt];
      refs = new TrackEntry[cnt];
    }
    
    for(int a = 0; a < cnt; ++a) {
      
      Integer index = 0;
      TrackEntry ref;
      
      if(writing == false) {
        index = bits.readInt(false);
        values[a] = index;
      } else {
        index = values[a];
        writer.writeInt(index);
      }
      
      if(writing == false) {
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
