/*
 * Reads or writes an int type tag and hands the rest of the record to a codec chosen by that tag,
 * keeping both for later access through getFlags and getPropertyLists. Each branch creates a fresh
 * delegate and runs its decode with the same loader and mode, so the delegate continues after the
 * tag. In compressed read mode the bytes consumed must equal the declared length; otherwise the
 * result is whatever the delegate returned.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;
import app.anim.codec.ArrayCodec;
import app.anim.codec.CameraNode;
import app.anim.codec.ChunkRefs;
import app.anim.codec.EmptyCodec;
import app.anim.codec.LightNode;
import app.anim.codec.MeshNode;
import app.anim.codec.MultiTextureNode;
import app.anim.codec.SingleIntCodec;
import app.anim.codec.SingleTextureNode;
import app.anim.codec.VariantCodecA;

public class TypeDispatcher extends BaseTrackDecoder implements TrackDecoder {
	public final Integer getFlags() {
		return this.type;
	}
	public final TrackDecoder getPropertyLists() {
		return this.delegate;
	}
	private Integer type;
	private TrackDecoder delegate;
	private Long length;
	
	public TypeDispatcher() {
		super();
		this.length = 0L;
		this.type = null;
		this.delegate = null;		
	}

	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!(super.decode(loader, compressed, writing))) return false;
		long start = 0;
		long end = 0;
		// Only reading takes a length and start position; in write mode start stays 0 and the
		// length check below is skipped.
		if (!(writing)) {
			this.length = this.readLength();
			start = this.bits.getPosition();
			if (this.length == null) return false;
		} else {
			this.writer.clear();
		}
		if (!(writing)) {
			this.type = this.bits.readInt(false);
		} else {
			this.writer.writeInt(this.type);
		}
		Boolean result = false;
		// Tags 0 to 6, 8, 10 and 11 are known; 7, 9 and any other tag fail at once without further
		// reading.
		switch (this.type) {
			case 0:
				this.delegate = new EmptyCodec();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 6:
				this.delegate = new CameraNode();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 2:
				this.delegate = new LightNode();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 8:
				this.delegate = new ArrayCodec();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 4:
				this.delegate = new ChunkRefs();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 1:
				this.delegate = new MeshNode();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 5:
				this.delegate = new MultiTextureNode();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 10:
				this.delegate = new SingleIntCodec();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 3:
				this.delegate = new SingleTextureNode();				
				result = this.delegate.decode(loader, compressed, writing);
				break;
			case 11:
				this.delegate = new VariantCodecA();
				result = this.delegate.decode(loader, compressed, writing);
				break;
			default: 
				return false;
		}
		end = this.bits.getPosition();
		// A size mismatch in compressed reading turns a successful delegate result into false.
		if (!(writing) && (compressed && this.length != (end - start))) result = false;
		if (writing) this.writer.finish();
		return result;
	}
}
