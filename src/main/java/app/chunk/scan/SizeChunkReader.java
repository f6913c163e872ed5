/*
 * Reads a length and, when it is positive, skips that many bytes as one string. A missing length
 * fails; a zero or negative length reads nothing.
 */
package app.chunk.scan;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class SizeChunkReader extends BaseTrackDecoder implements
		TrackDecoder {

	@Override
	public final boolean decode(final TrackLoader reader, final Boolean scan, final Boolean dump){
		if (!super.decode(reader, scan, dump))
			return false;

		bits.getLength();
		final Long chunkLength = readLength();
		if (chunkLength == null)
			return false;
		if (chunkLength > 0) {
			bits.readTerminatedString(Math.toIntExact(chunkLength), false, false);
		}
		return true;
	}

}
