/*
 * Reads or writes two ints naming a FunctionList entry and a Variables entry, registering each
 * with the loader unless it is 0 or -1. Reading requires a declared length of 8 when compressed
 * and 2044 otherwise; writing emits the two ints and, when the stored length is 2044, pads with
 * zeros up to that size.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public class PairDecoder extends BaseTrackDecoder implements TrackDecoder {
	private Long length = 0L;
	private Integer firstId = -1, secondId = -1;
	private TrackEntry firstEntry, secondEntry;
	public final java.lang.Integer getFunctionListId() {
		return this.firstId;
	}
	public final java.lang.Integer getVariablesId() {
		return this.secondId;
	}
	
	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		
		if (!super.decode(loader, compressed, writing)) return false;
		
		if (!(writing)) {
			this.length = this.readLength();
			if (this.length == null || ((compressed) && this.length != 8) || (!(compressed) && this.length != 2044)) return false;
		} else {
			this.writer.clear();
		}
		if (!(writing)) {
			this.firstId = this.bits.readInt(false);
			this.secondId = this.bits.readInt(false);
		} else {
			this.writer.writeInt(this.firstId);
			this.writer.writeInt(this.secondId);
			if (this.length == 2044) {
				// 2044 minus the 8 bytes of the two ints gives 2036 zero bytes.
				for (int i = 0; i < (2044 - 8); i++) {
					this.writer.writeByte((byte)0);
				}
			}
		}
		if (this.firstId == null || this.secondId == null) return false;
		// Both 0 and -1 mean no entry; -1 is also the value before any read.
		if (this.firstId != 0 && this.firstId != -1) {
			if (!(writing)) {
				this.firstEntry = new TrackEntry(this.firstId, FunctionList.class);
			}
			loader.addEntry(this.firstEntry);
		}
		if (this.secondId != 0 && this.secondId != -1) {
			if (!(writing)) {
				this.secondEntry = new TrackEntry(this.secondId, Variables.class);
			}
			loader.addEntry(this.secondEntry);
		}
		if (writing) this.writer.finish();
		return true;
	}	
}
