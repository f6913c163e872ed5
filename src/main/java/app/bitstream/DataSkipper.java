/*
 * Walks a length-prefixed region of blocks, each opened by an int size, consuming variable-width
 * records without keeping them, and succeeds only if it stops exactly at the declared length.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

public class DataSkipper extends BaseTrackDecoder implements TrackDecoder {
	
	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!(super.decode(loader, compressed, writing))) return false;
		int value;

		Long length;
		long start;
		if ((length = this.readLength()) == null) return false;
		
		start = this.bits.getPosition();
		
		if (length != 0) {
			do {
				// The size counts its own 4 bytes, so 4 is subtracted to get the bytes left in the
				// block.
				value = this.bits.readInt(false) - 4;
				long blockStart = this.bits.getPosition();
				do {
				
					int b = this.bits.readByte(false);
					// A byte with top bits 0xc0 adds one byte; -128 (0x80) adds two bytes, and
					// 0x40 adds a short and a byte.
					if ((b & 0xc0) == 0xc0) {
						this.bits.readByte(false);
					}
					
					if ((b == -128)) {
						this.bits.readByte(false);
						this.bits.readByte(false);
					} else if (b == 0x40) {
						this.bits.readShort(false);
						this.bits.readByte(false);
					}
					
				} while ((this.bits.getPosition() - blockStart) < value);
			} while ((this.bits.getPosition() - start) < length);
		}
		if ((this.bits.getPosition() - start) != length) return false;
		return true;
	}
}
