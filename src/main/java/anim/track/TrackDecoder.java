package anim.track;

public interface TrackDecoder {
   boolean decode(TrackLoader loader, Boolean loop, Boolean requireDone);

   void setFrameId(Integer frameId);
}
