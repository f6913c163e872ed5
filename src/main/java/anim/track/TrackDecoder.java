/*
 * Contract processAll drives: setTrackId first, then decode with the loader and flags.
 */
package anim.track;

public interface TrackDecoder {
   boolean decode(TrackLoader loader, Boolean compressed, Boolean writing);

   void setTrackId(Integer trackId);
}
