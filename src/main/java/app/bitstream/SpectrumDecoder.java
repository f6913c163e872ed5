/*
 * Decodes a length-prefixed block of event tracks into items: a count and sequence flags, then per
 * track its flags, an optional scene-object reference and name, and a list of frames. Each frame
 * has a length, flags and a payload whose layout the flags choose: program code elements, a link
 * offset, or key data such as compressed quaternions or vectors, matrices, vectors and timed key
 * lists. previousSize and previousFlags carry values from one frame to the next and persist across
 * calls, so frames must be read in order. Any failed sub-read or a size mismatch fails the call.
 */
package app.bitstream;

import Common.data.CompressedQuaternion;
import Common.data.CompressedVector;
import Common.data.CountedList;
import Common.data.Matrix4;
import Common.data.ProgramCodeElement;
import Common.data.Quaternion;
import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.EventTrack;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackHeader;
import anim.track.TrackLoader;

public class SpectrumDecoder extends BaseTrackDecoder implements TrackDecoder {
	private CountedList items;
	/**
	 * Size and type flags of the last decoded key payload; a later frame whose mask2 has 0x2000
	 * reuses them instead of reading its own.
	 */
	private Short previousSize = 0;
	private Short previousFlags = 0;
	public final CountedList getFlags() {
		return this.items;
	}
	private Short count;
	private Short sequenceFlags;
			
	public SpectrumDecoder() {
		super();
		this.items = new CountedList();
	}
	public final Short getSequenceFlags() {
		return this.sequenceFlags;
	}
	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!(super.decode(loader, compressed, writing))) return false;
		Long size;
		this.items.clear();
		long start, end;
		if ((size = this.readLength()) == null) return false;
		start = bits.getPosition();
		this.count = this.bits.readShort(false);
		this.sequenceFlags = this.bits.readShort(false);
		for (int i = 0; i < this.count; i++) {
			EventTrack item;
			short mask;
			item = new EventTrack();
			this.items.add(item);
			item.setFlags(this.bits.readShort(false));
			item.setBoneId(this.bits.readShort(false));
			item.setTrackSize(this.bits.readInt(false));
			// mask keeps the high byte of the track flags minus bits 0x4000 and 0x8000; e.g. flags
			// 0xA300 give mask 0x2300.
			mask = (short)((((item.getFlags() & 0xFF00) & (~0x4000)) & (~0x8000)));
			// Tracks with 0x8000 set carry no scene-object id; they read one extra int only when
			// mask is 0.
			if ((item.getFlags() & 0x8000) != 0) {
				if (mask == 0) item.setInnerUnk(this.bits.readInt(false));
			} else {
				item.setGaoId(this.bits.readInt(false));
				if (item.getGaoId() != 0) {
					item.setGao(new TrackEntry(item.getGaoId(), SceneObject.class));
					loader.addEntry(item.getGao());
				}
				if (!compressed) {
					item.setName(this.bits.readTerminatedString(15, false, false));
					item.setByteFlag(this.bits.readByte(false));
				}
			}
			Integer frameNum = this.bits.readInt(false);
			// Each frame reads at least one byte, so the count is bounded by the bytes left; a
			// negative or oversized count fails before the array is allocated.
			if (frameNum == null || frameNum < 0 || frameNum > size - (this.bits.getPosition() - start)) return false;
			item.setFrameNum(frameNum);
			Short[] buf = new Short[frameNum];
			for (int j = 0; j < frameNum; j++) {
				TrackHeader header = new TrackHeader();
				item.getElements().add(header);
				// Mask bit 0x200 selects a one-byte frame length, otherwise a short.
				if ((mask & 0x200) != 0) {
					header.setFrameLenByte(this.bits.readByte(false));
				} else {
					header.setFrameLenShort(this.bits.readShort(false));
				}
				// With mask bit 0x800 only the first frame stores flags; later frames copy them
				// with bit 4 cleared, e.g. 0x0046 becomes 0x0042.
				if ((mask & 0x800) != 0) {
					if (j != 0) {
						buf[j] = ((short)((buf[0] & (~4))));
						header.setFlags(buf[j]);
					} else {
						buf[j] = (this.bits.readShort(false));
						header.setFlags(buf[j]);
					}
				} else {
					buf[j] = (this.bits.readShort(false));
					header.setFlags(buf[j]);
				}
				// Bit 2 is cleared after the header keeps its flags, so it never affects the
				// payload kind chosen by the 0x7c0 field.
				buf[j] = (((short)(buf[j] & (~2))));
				if ((buf[j] & 0x7c0) == 0x40) {	
					header.setProgramCount(this.bits.readInt(false));					
					Boolean result = true;
					for (int a = 0; a < header.getProgramCount(); a++) {
						ProgramCodeElement h = new ProgramCodeElement();
						if (h.readFrom(this.bits)) {
							header.getExtra().add(h);
						} else {
							result = false;
							break;
						}
					}
					if (!result) return false;
				} else if ((buf[j] & 0x7c0) == 0x80) {
					// For kind 0x80, bit 0x20 means a single link offset int replaces the key
					// data.
					if ((buf[j] & 0x20) != 0) {
						header.setLinkOffset(this.bits.readInt(false));
					} else {
						long valueStart;
						short mask2 = 0;
						// mask2 inherits the track mask for every frame after the first; the first
						// frame gets at most 0x100, so it always reads its own count and type
						// flags.
						if (j > 0) mask2 |= mask;
						if (j == 0 && (mask & 0x2000) != 0) mask2 |= 0x100;
						valueStart = bits.getPosition();
						// A reused count is half the previous size, e.g. previousSize 41 gives 20.
						Short numCalculated = (mask2 & 0x2000) != 0
							? (short)(previousSize / 2)
							: this.bits.readShort(false);
						Short typeFlags;
						// Reusing type flags through 0x1000 is accepted only together with 0x2000;
						// otherwise decoding fails.
						if ((mask2 & 0x1000) != 0) {
							if ((mask2 & 0x2000) != 0) {
								typeFlags = this.previousFlags;
								header.setTypeFlags(typeFlags);
							} else return false;
						} else {
							typeFlags = this.bits.readShort(false);
							header.setTypeFlags(typeFlags);
						}
						// Any of bits 0x80 to 0x400 mean a single compressed key: a quaternion
						// when 0x80 is set, else a vector.
						if ((typeFlags & (0x80 | 0x100 | 0x200 | 0x400)) != 0) {
							if ((typeFlags & 0x80) != 0) {
								CompressedQuaternion e;
								if (!(e = new CompressedQuaternion()).readFrom(this.bits)) return false;
								header.setKeyMatrixA(e);
							} else {
								CompressedVector c;
								if (!(c = new CompressedVector()).readFrom(this.bits)) return false;
								header.setKeyMatrixB(c);
							}
							if ((typeFlags & 0x80) != 0) {
								// derive the fourth quaternion component from the other three
								CompressedQuaternion e = header.getKeyMatrixA();
								Quaternion q = null;
      							q = new Quaternion();
      							// Components are scaled from the short range by 32767, and the
      							// fourth is clamped to 0 once the squares reach 1; e.g. w = 0.6
      							// with x = y = 0 gives z = 0.8.
      							q.setW((float)(e.getComponent1() / 32767.0));
      							q.setX((float)(e.getComponent2() / 32767.0));
      							q.setY((float)(e.getComponent3() / 32767.0));
      							float alpha = (float)(q.getW() * q.getW() + q.getX() * q.getX() + q.getY() * q.getY());
      							if (alpha >= 1) {
      								q.setZ((float)(0.0f));
      							} else {
      								q.setZ((float)(java.lang.Math.sqrt(1.0 - alpha)));
      							}
      							header.setUncompQuaternion(q);
							}
							// These keys have a fixed size of 20; mask2 bits 0x2100 turn it into 2
							// * 20 | 1 = 41, which a following reuse halves back to 20.
							Short lenx = 20;
							if ((mask2 & 0x2100) != 0) lenx = (short)(2 * lenx | 1);
    						header.setNumCalculated(lenx);
    						previousSize = lenx;
    						previousFlags = typeFlags;
    						
						} else {
							// The top five bits choose one compressed vector form, each decoded to
							// a Vector3 by its own routine; a mix of those bits matches no case
							// and reads nothing but still records size 16.
							if ((typeFlags & 0xF800) != 0) {
							
								switch (typeFlags & 0xF800) {
									case 0x1000:
										CompressedQuaternion h;
										if (!(h = new CompressedQuaternion()).readFrom(this.bits)) return false;
										header.setKeyVecA(h);
										header.setUncompVector(Vector3.decodeVectorShorts(h, null));
										break;
									case 0x0800:
										CompressedQuaternion vecB;
										if (!(vecB = new CompressedQuaternion()).readFrom(this.bits)) return false;
										header.setKeyVecB(vecB);
										header.setUncompVector(Vector3.decodeVectorShortsAlt(vecB, null));
										break;
									case 0x2000:
										CompressedVector quatA;
										if (!(quatA = new CompressedVector()).readFrom(this.bits)) return false;
										header.setKeyQuatA(quatA);
										header.setUncompVector(Vector3.decodeVectorBytesShort(quatA, null));
										break;
									case 0x4000:
										CompressedVector matrixC;
										if (!(matrixC = new CompressedVector()).readFrom(this.bits)) return false;
										header.setKeyMatrixC(matrixC);
										header.setUncompVector(Vector3.decodeVectorBytesShortSwapped(matrixC, null));
										break;
									case 0x8000:
										CompressedVector l;
										if (!(l = new CompressedVector()).readFrom(this.bits)) return false;
										header.setKeyMatrixD(l);
										header.setUncompVector(Vector3.decodeVectorShortFirst(l, null));
										break;
								
								}
								// Under mask2 bits 0x2100 this 16 becomes 33.
								Short lenx = 16;
								if ((mask2 & 0x2100) != 0) lenx = (short)(2 * lenx | 1);
    							header.setNumCalculated(lenx);
    							previousSize = lenx;
    							previousFlags = typeFlags;						
							}
							// The read or reused count becomes the recorded size; a then drops by
							// 2 for each short that was reused rather than read, because
							// valueStart was taken before those shorts.
							if ((typeFlags & (0x01 | 0x02 | 0x04 | 0x10)) != 0) {
								Short a = numCalculated;
								if ((mask2 & 0x2100) != 0) a = (short)(2 * a | 1);
								header.setNumCalculated(a);
    							previousSize = a;
    							previousFlags = typeFlags;
								if ((mask2 & 0x2000) != 0) a = (short)(a - 2);
								if ((mask2 & 0x1000) != 0) a = (short)(a - 2);
								// The low two bits give how many vectors follow: 0 reads a matrix
								// or quaternion picked by bits 0x04 and 0x10, while 1 to 3 read
								// that many vectors.
								switch (typeFlags & 0x0003) {
									case 0x0000:
										switch (typeFlags & (0x04 | 0x10)) {
											case 0x0004:
												Matrix4 h;
												if (!(h = new Matrix4()).readFrom(this.bits)) return false;
												header.setCase0Matrix(h);
												break;
											case 0x0010:
												Quaternion d;
												if (!(d = new Quaternion()).read(this.bits)) return false;
												header.setCase0Quaternion(d);
												break;
										}
										break;
									// higher cases fall through and also read the lower vectors
									case 0x0003:
										Vector3 case3Vec;
										if (!(case3Vec = new Vector3()).read(this.bits)) return false;
										header.setCase3Vec(case3Vec);
									case 0x0002:
										Vector3 case2Vec;
										if (!(case2Vec = new Vector3()).read(this.bits)) return false;
										header.setCase2Vec(case2Vec);
									case 0x0001:
										Vector3 case1Vec;
										if (!(case1Vec = new Vector3()).read(this.bits)) return false;
										header.setCase1Vec(case1Vec);
										break;
								}
								// Bit 0x08 adds a timed key list only while the bytes consumed
								// since valueStart stay below a; the list begins with an implied 0
								// and then reads 2n - 1 ints, e.g. n = 3 reads 5 ints for 6
								// entries.
								if ((typeFlags & 0x08) != 0) {
									if ((this.bits.getPosition() - valueStart) < a) {
										header.setTimedFrames(this.bits.readInt(false));
										header.getTimedList().add(0);
										for (int k = 0; k < (2 * header.getTimedFrames() - 1); k++) {
    										int key = this.bits.readInt(false);
    										header.getTimedList().add(key);
    									}
									}
								}
							}
						}
					}
				}

			}
		}
		end = this.bits.getPosition();
		// The whole block must be consumed exactly, so any miscounted field fails here.
		if ((end - start) != size) return false;
		return true;
	}
}
