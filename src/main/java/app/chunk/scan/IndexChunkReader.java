/*
 * Reads a length-prefixed table of 16-byte entries and picks the first whose type is neither 0 nor
 * -1. It then registers that type as a SkipChunkReader entry and its frame as a SizeChunkReader
 * entry on the loader. If no entry qualifies, both entries are registered with 0.
 */
package app.chunk.scan;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public class IndexChunkReader extends BaseTrackDecoder implements
		TrackDecoder {

	@Override
	public final boolean decode(final TrackLoader reader, final Boolean scan, final Boolean dump){
		if (!super.decode(reader, scan, dump))
			return false;
		bits.getLength();

		final int entrySize = 16;

		int indexFrame = 0;
		int indexValue = 0;

		Long storedChunkLength = readLength();
		if (storedChunkLength == null)
			return false;
		if (storedChunkLength > 0) {
			// Each pass consumes 16 bytes: a type int, a 4-character string, a frame int and
			// another 4-character string. A length of 20 still runs two passes.
			while (storedChunkLength > 0) {
				final Integer indexType = bits.readInt(false);

				bits.readTerminatedString(4, false, false);

				int frame = bits.readInt(false);

				bits.readTerminatedString(4, false, false);

				// keep the first valid entry
				if (indexValue == 0) {
					if ((indexType != 0) && (indexType != -1)) {
						indexValue = indexType;
						indexFrame = frame;
					}
				}

				storedChunkLength -= entrySize;
			}

			bits.readInt(false);

			reader.addEntry(new TrackEntry(indexValue, SkipChunkReader.class));
			reader.addEntry(new TrackEntry(indexFrame, SizeChunkReader.class));

			return true;

		}

		return true;
	}

}
