/*
 * Walks a length-prefixed list of entries: one int each, plus a 64-byte string when scan is false.
 */
package app.chunk.scan;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class SkipChunkReader extends BaseTrackDecoder implements
		TrackDecoder {

	@Override
	public final boolean decode(final TrackLoader reader, final Boolean scan, final Boolean dump){
		if (!super.decode(reader, scan, dump))
			return false;

		bits.getLength();

		Long storedChunkLength = readLength();
		if (storedChunkLength == null)
			return false;
		if (storedChunkLength > 0) {
			while (storedChunkLength > 0) {

				bits.readInt(false);
				if (!scan)
					bits.readTerminatedString(64, false, false); // unkString
				// The step matches the bytes just read: 68 per entry normally, 4 when scanning. A
				// length of 136 is therefore two entries, or 34 when scanning.
				storedChunkLength -= scan ? 4 : 4 + 64;
			}
			return true;
		}

		return true;
	}
}
