package app.chunk.scan;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public final class TxgChunkReader extends BaseTrackDecoder implements
		TrackDecoder {

	/**
	 * 
	 * registers chunks that match the TXG extension and processes them
	 * 
	 * @param reader
	 * 
	 * @param skipEnd
	 * @return false if reading or processing failed
	 */
	private boolean scanTxgChunks(final TrackLoader reader,
			final Boolean skipEnd) {

		bits.getLength();

		// read chunk length
		Long storedChunkLength = readLength();
		if (storedChunkLength == null)
			return false;
		if (storedChunkLength > 0) {
			// scan txg chunk list
			while (storedChunkLength > 0) {
				final Integer dirIdx = bits.readInt(false);
				final String dirName = bits
						.readTerminatedString(4, false, false);
				// Only .txg entries with an index other than 0 or -1 are queued, each for
				// IndexChunkReader.
				if (dirIdx != 0 && dirIdx != -1
						&& ".txg".equals(dirName)) {
					TrackEntry entry = new TrackEntry(dirIdx,
							IndexChunkReader.class);
					reader.addEntry(entry);
				}
				// 8 bytes per entry: the int index plus the 4-byte name.
				storedChunkLength -= 8;
			}

			// Reached only for a non-empty list; an empty list returns true without processing
			// anything.
			final Boolean ret = reader.processAll(skipEnd);

			return ret;

		}
		return true;
	}

	@Override
	public final boolean decode(final TrackLoader reader, final Boolean scan, final Boolean dump){
		if (!super.decode(reader, scan, dump))
			return false;

		// dump is passed as skipEnd. In scan mode a second length-prefixed list is read right
		// after the first.
		if (!scanTxgChunks(reader, dump))
			return false;
		if (scan)
			if (!scanTxgChunks(reader, dump))
				return false;

		return true;
	}

}
