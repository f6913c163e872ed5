/*
 * Skims one length-prefixed header, consuming most fields without keeping them and holding only an
 * id plus two shorts whose product sizes a trailing table of ints. The id is registered with the
 * loader as an entry for DataSkipper, and the call succeeds only if the bytes consumed equal the
 * declared length.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

   public class ChunkHeader extends BaseTrackDecoder implements TrackDecoder {

	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!(super.decode(loader, compressed, writing))) return false;

		Short mdxVertexCount, count;

		Integer id;
		
		long start, end;
		Long length;
		
		if ((length = this.readLength()) == null) return false;
		
		start = this.bits.getPosition();
		
		// Uncompressed data interleaves extra fields among the shared ones, so each compressed
		// test skips them in place to keep later fields aligned.
		if (!(compressed)) {
			this.bits.readInt(false);
			this.bits.readInt(false);
		}
		
		id = this.bits.readInt(false);
		
		if (!(compressed)) {
			this.bits.readInt(false);
			this.bits.readInt(false);
			this.bits.readInt(false);
		}
		
		this.bits.readFloat(false);
		this.bits.readFloat(false);
		this.bits.readFloat(false);
		this.bits.readFloat(false);
		
		count = this.bits.readShort(false);
		mdxVertexCount = this.bits.readShort(false);
		
		if (!(compressed)) {
			this.bits.readShort(false);
			this.bits.readShort(false);
		}
		
		this.bits.readShort(false);
		this.bits.readShort(false);
		this.bits.readByte(false);
		
		if (!(compressed)) {
			this.bits.readInt(false);
			this.bits.readByte(false);
			this.bits.readByte(false);
			this.bits.readByte(false);
		}
		
		// With count 3 and mdxVertexCount 4 this skips 12 ints, 48 bytes.
		for (int i = 0; i < (count * mdxVertexCount); i++) {
			this.bits.readInt(false);
		}
	
		loader.addEntry(new TrackEntry(id, DataSkipper.class));
		end = this.bits.getPosition();
		if ((end - start) != length) return false;
		return true;
	}
}
