package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

/**
 * An optional head or tail reference of a ".wow" {@link RecordHeader}.
 * Its body layout is not known: the framed bytes are kept as they are.
 */
public class Slot extends BaseTrackDecoder implements TrackDecoder {
	private Long length = 0L;
	private byte[] data = new byte[0];

	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		// If the base decode fails, we stop before length or data is touched.
		if (!(super.decode(loader, compressed, writing))) return false;
		if (!(writing)) {
			if ((this.length = this.readLength()) == null) return false;
			// The body length comes from the length prefix just read.
			this.data = this.bits.readBytes(this.length.intValue(), false);
			if (this.data == null) return false;
		} else {
			// The length prefix is written only when compressed; otherwise the raw bytes are
			// written alone.
			if (this.compressed) this.writer.writeInt(this.data.length);
			this.writer.writeBytes(this.data);
		}
		return true;
	}
}
