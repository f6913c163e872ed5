/*
 * Decodes the texture resources held in the loader's resource index in several passes. A first
 * pass reads every resource's chunk with noProps set; this registers referenced resources, palette
 * keys and file blobs, which are then filled from length-prefixed data. Resources are excluded
 * from later passes by setting their enabled flag. The rest are decoded again with noProps false
 * and converted by decodeImageData. The palette map carries keys between chunks and persists
 * across calls on one instance.
 */
package app.chunk.texture;

import Common.ImageConverter;
import Common.Log;

import anim.track.BaseTrackDecoder;
import anim.track.IndexPair;
import anim.track.TextureElem;
import anim.track.TrackBlob;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

import archive.big.IntPairMap;

/**
 * chunk data parser for texture chunks
 * 
 */
public final class TextureChunkDecoder extends BaseTrackDecoder implements
		TrackDecoder {

	/**
	 * Maps a resource index to the key read from its type-4 chunk. A later type-4 chunk for the
	 * same index reuses the stored key instead of reading a body.
	 */
	private IntPairMap palette = new IntPairMap();

	private String fontName = null;

	/**
	 * Reads one chunk at the current position into elem and returns false on a failed read or an
	 * unsupported layout. The header is 32 bytes (4+2+1+1+2+2+4+4+4+4+4), which is why body checks
	 * compare chunkLength with 32. Height, depth, minimum and maximum are set before any check.
	 */
	private Boolean decodeChunk(final TextureElem elem, boolean noProps,
			final Boolean dump) {

		final Long chunkLength = readLength();

		final long start = bits.getPosition();

		final Integer unknown = bits.readInt(false);
		final Short flags = bits.readShort(false);
		final Byte entrySize = bits.readByte(false);
		final Byte numEntries = bits.readByte(false);
		final Short minFrame = bits.readShort(false);
		final Short maxFrame = bits.readShort(false);
		bits.readInt(false);
		final Integer chunkIndex = bits.readInt(false);
		final Integer keyIndex = bits.readInt(false);
		final Integer pairInt = bits.readInt(false);
		final Integer fxIndex = bits.readInt(false);

		elem.setHeight(entrySize.intValue());
		elem.setDepth(numEntries.intValue());
		elem.setMinimum(minFrame.intValue());
		elem.setMaximum(maxFrame.intValue());
		elem.setLevel(chunkIndex);

		if (keyIndex == null || pairInt == null || fxIndex == null)
			return false;

		int fmt = entrySize;

		// known signature: the type is taken from the entry size byte
		if (keyIndex == -892333516 && pairInt == 16711935
				&& fxIndex == -1059143458) {

			switch (entrySize) {
			case 4:
			case 5:
			case 7:
			case 9:
				noProps = false;
				break;
			default:
				break;
			}

		}

		else {
			// Without the signature, the type is the top four bits of unknown, sign-extended. For
			// example, 0x10000000 gives 1 and 0x90000000 gives -7, which falls to the default
			// case.
			fmt = (byte) (unknown >> 28);
			noProps = false;
		}

		// Returns early only for chunks with the signature whose type is outside 4, 5, 7 and 9,
		// and only in the property pass.
		if (noProps) {
			return true;
		}

		Boolean result;
		switch (fmt) {
		case 1: {
			// image header and pixel data
			bits.readByte(false);
			bits.readByte(false);
			final Byte imgFlags = bits.readByte(false);
			bits.readShort(false);
			final Short colStep = bits.readShort(false);
			final Byte diffCount = bits.readByte(false);
			bits.readShort(false);
			bits.readShort(false);
			final Short cols = bits.readShort(false);
			final Short rows = bits.readShort(false);
			final Byte length = bits.readByte(false);
			bits.readByte(false);

			if (!noProps) {

				// skip the raw palette
				if (!compressed)
					bits.readBytes(colStep * (diffCount / 8), false);

				// Image size in bytes: 64 columns by 32 rows at 32 bits gives 8192. It is computed
				// as a long so the range check catches overflow.
				final long imgLength = (long) cols * rows * (length / 8);

				if (imgFlags >= 9 || imgLength < 0
						|| imgLength > Integer.MAX_VALUE) {
					result = false;
				} else {
					// Bytes left in the chunk, measured from start, which was taken after the
					// length. When fewer than imgLength remain, the buffer keeps imgLength bytes
					// and the missing tail stays zero.
					final long remaining = chunkLength
							- (bits.getPosition() - start);
					byte[] data;
					if (remaining < imgLength) {
						// pad truncated image data with zeros
						data = new byte[(int) imgLength];
						final byte[] part = bits.readBytes(
								(int) Math.max(0L, Math.min(remaining, imgLength)), false);
						System.arraycopy(part, 0, data, 0,
								Math.min(part.length, data.length));
					} else {
						data = bits.readBytes((int) imgLength, false);
					}

					// Only 24- and 32-bit images keep their pixels, size and depth in elem; other
					// depths consume the data and still succeed.
					if (length.intValue() == 32 || length.intValue() == 24) {
						elem.setMinimum(cols.intValue());
						elem.setMaximum(rows.intValue());
						elem.setFlags(length.intValue());
						elem.setRawData(data);
					}
					result = true;
				}
			} else {
				result = true;
			}

			// trailing font descriptor
			if ((flags & 0x40) != 0)
				checkFontDesc();

			break;
		}
		case 4: {
			// texture key lookup
			final Integer indexKey = palette.getValue(elem.getIndex());

			if (indexKey != null) {

				final Integer key = palette.getValue(Integer.valueOf(elem
						.getIndex()));
				if (key == null) {
					result = false;
				} else {
					if (!loader.getResourceIndex().containsResource(key.intValue())) {
						final TextureElem imageTrackElem = new TextureElem(
								key.intValue());
						loader.getResourceIndex().addResource(imageTrackElem);
						imageTrackElem.setEnabled(true);
					}
					result = true;
				}

			} else {

				// When the chunk is longer than its header, a 64-byte body is read. Its third int
				// is the key, which is stored in palette and registered unless it is -1 or already
				// present.
				if (chunkLength - 32 > 0) {
					bits.readInt(false);
					bits.readInt(false);
					final Integer podVec3 = bits.readInt(false);
					bits.readShort(false);
					bits.readShort(false);
					bits.readFloat(false);
					bits.readFloat(false);
					bits.readInt(false);
					bits.readFloat(false);
					bits.readFloat(false);
					bits.readFloat(false);
					bits.readFloat(false);
					bits.readInt(false);
					bits.readInt(false);
					bits.readFloat(false);
					bits.readInt(false);
					bits.readInt(false);

					// set registry key
					palette.putPair(Integer.valueOf(elem.getIndex()), podVec3);

					if (podVec3.equals(-1)) {
						log("TexKey is null.");
					} else if (!loader.getResourceIndex().containsResource(
							podVec3.intValue())) {
						final TextureElem texture = new TextureElem(
								podVec3.intValue());
						loader.getResourceIndex().addResource(texture);
						texture.setEnabled(true);
					}
				}
				result = true;
			}

			if ((flags & 0x40) != 0)
				checkFontDesc();

			break;
		}
		case 5: {
			short kind = 0;
			int skip = 0;
			if (chunkLength - 32 > 0) {
				skip = bits.readInt(false);
				bits.readShort(false);
				bits.readShort(false);
				bits.readShort(false);
				kind = bits.readShort(false);
				elem.setEnabled(true);
			}

			switch (kind) {
			case 3: {
				// size is the chunk length past the header and skip, e.g. 100 - 32 - 36 = 32. It
				// must equal the next int, and it then selects how many ints follow: 0, 6, 10 or
				// 11. A resource without a body keeps kind 0, which fails.
				final Integer size = (int) (chunkLength - 32 - skip);
				if (!size.equals(0)
						&& size.equals(bits.readInt(false).intValue())) {
					bits.readInt(false);
					switch (size) {
					case 8:
						break;
					case 32:
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						break;
					case 48:
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						break;
					default:
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						bits.readInt(false);
						break;
					}
					bits.readInt(false);
				}
				result = true;
				break;
			}
			case 4: {
				final Integer size = (int) (chunkLength - 32 - skip);
				if (!size.equals(0)) {
					if (!compressed)
						bits.readInt(false);
					bits.readByte(false);
				}
				result = true;
				break;
			}
			default:
				result = false;
				break;
			}

			if ((flags & 0x40) != 0)
				checkFontDesc();

			break;
		}
		case 6: {
			// raw pixels, size depends on the depth code
			if (elem.getMaximum().intValue() * elem.getMinimum().intValue() == 0) {
				result = false;
			} else {
				int bitsPerPixel;
				// Depth codes map to bits per pixel: 16→32, 32→24, 48 and 49→16, 64→8, 80→4. Any
				// other depth fails.
				switch (elem.getDepth() - 16) {
				case 0:
					bitsPerPixel = 32;
					break;
				case 16:
					bitsPerPixel = 24;
					break;
				case 32:
					bitsPerPixel = 16;
					break;
				case 33:
					bitsPerPixel = 16;
					break;
				case 48:
					bitsPerPixel = 8;
					break;
				case 64:
					bitsPerPixel = 4;
					break;
				default:
					bitsPerPixel = 0;
					break;
				}
				if (bitsPerPixel == 0) {
					result = false;
				} else {
					// The pixel bytes must exactly fill the body. For example, 16×16 at depth 32
					// (24 bits) is 768 bytes, so chunkLength must be 800.
					final long arrLen = (long) elem.getMaximum().intValue()
							* elem.getMinimum().intValue() * bitsPerPixel / 8;
					if (arrLen < 0 || arrLen > Integer.MAX_VALUE
							|| arrLen != chunkLength - 32) {
						result = false;
					} else {
						elem.setRawData(bits.readBytes((int) arrLen, false));
						result = true;
					}
				}
			}

			if ((flags & 0x40) != 0)
				checkFontDesc();

			break;
		}
		case 7: {
			// texture slot references
			if (chunkLength <= 80 && (chunkLength & 0x3) == 0) {

				// The body holds at most 12 ints, i.e. four slots of three values each; a
				// chunkLength of 56 gives 6 ints.
				long i = (chunkLength - 32) / 4;
				while (i-- > 0) {
					elem.addValue(bits.readInt(false));
				}

			} else {

				return false;

			}

			if ((flags & 0x40) != 0)
				checkFontDesc();

			// Log.getTextureSlotOrder() gives the order in which slots are tried, and a -1 entry
			// ends the search with failure. Only the first slot that is not all -1 is used, within
			// four tries.
			int i = 0;
			while (true) {

				final int val = Log.getTextureSlotOrder()[i];
				if (val == -1) {
					result = false;
					break;
				}

				final int idx = val * 3;
				int format = elem.getValue(idx);
				int imgLen = elem.getValue(idx + 1);
				int imgElemLen = elem.getValue(idx + 2);

				if (imgLen == -1 && format == -1 && imgElemLen == -1
						&& ++i < 4)
					continue;
				if (i == 4) {

					result = false;

				} else {

					// A slot with imgLen set registers a resource keyed by format and a TrackBlob
					// for imgLen, which the blob pass fills later. imgLen also goes into the width
					// field, where decodeImageData looks up that blob. If the resource already
					// existed and warnings are enabled, the existing one becomes elem's parent.
					if (imgLen != -1
							&& (imgElemLen == -1 || !Log.getDebugFlag())) {

						final TextureElem ref = new TextureElem(format);

						if (!loader.getResourceIndex().addResource(ref)
								&& Log.isWarnEnabled()) {
							elem.setParent(loader.getResourceIndex().findResource(
									Integer.valueOf(format), true));
						}

						final TrackBlob entry = new TrackBlob(imgLen);

						loader.getResourceIndex().addFile(entry);

						ref.setFormat(format);
						elem.setFormat(format);
						ref.setWidth(imgLen);

						elem.setMinimum(ref.getMinimum());
						elem.setMaximum(ref.getMaximum());
						elem.setDepth(ref.getDepth());
						elem.setWidth(ref.getWidth());

						ref.setEnabled(true);

					} else if (imgElemLen != -1) {
						loader.getResourceIndex().addResource(
								new TextureElem(imgElemLen));
					}
					result = true;

				}
				break;
			}

			break;
		}
		case 9: {
			final TextureElem mipmapChunkItem = elem;

			// The level count is a signed byte, so counts above 127 read as negative and add no
			// pairs. Each level is an int and a short, plus one extra byte when not compressed.
			if (chunkLength - 32 > 0) {

				bits.readInt(false);
				bits.readShort(false);
				final byte levelCount = bits.readByte(false);
				if (!compressed)
					bits.readByte(false);

				for (int i = 0; i < levelCount; ++i) {
					final int refIndex = bits.readInt(false);
					final short mipLevel = bits.readShort(false);
					if (!compressed)
						bits.readByte(false);

					// parent, sub index and level
					mipmapChunkItem.addIndexPair(new IndexPair(refIndex,
							mipLevel));
				}
			}

			if ((flags & 0x40) != 0)
				checkFontDesc();

			// register referenced textures
			mipmapChunkItem.reset();

			while (mipmapChunkItem.hasNext()) {
				final IndexPair obj = mipmapChunkItem.nextIndexPair();
				if (!loader.getResourceIndex().containsResource(obj.getIndex())) {
					loader.getResourceIndex().addResource(
							new TextureElem(obj.getIndex()));
				}
			}

			result = true;

			break;
		}
		default:
			return true;
		}

		return result;
	}

	/**
	 * Reads a length-prefixed block, read when header flag 0x40 is set, and returns true for a
	 * FONTDESC block whose last four bytes hold -1. The trailer is checked first by seeking to it;
	 * the reader then seeks back and walks 20-byte records of a code and four floats.
	 */
	private Boolean checkFontDesc() {

		Long remaining = readLength();

		final long start = bits.getPosition();

		if (remaining >= 12) {

			final String word = bits
					.readTerminatedString(8, false, false);

			if ("FONTDESC".equals(word)) {
				final long reserved = bits.getPosition();

				if (bits.seek(start + remaining - 4)) {
					int check = bits.readInt(false);
					if (check == -1) {

						if (bits.seek(reserved)) {

							// read font data

							bits.readInt(false);
							// The loop stops at the block end or at the first code outside
							// 32..255, and both count as success.
							while (bits.getPosition() - 4 < remaining + start) {

								int unkInt = bits.readInt(false);

								if (unkInt > 255 || unkInt < 32) {
									return true;
								}
								bits.readFloat(false);
								bits.readFloat(false);
								bits.readFloat(false);
								bits.readFloat(false);
							}
							bits.readInt(false);

							return true;

						}

					}

				}

			}
		}
		return false;
	}

	/**
	 * The pass order matters. Blobs are created while reading properties and must exist before
	 * their data is read, and the enabled flags set in earlier passes decide which resources the
	 * image passes skip.
	 */
	@Override
	public final boolean decode(final TrackLoader reader, final Boolean scan, final Boolean dump){
		if (!super.decode(reader, scan, dump))
			return false;

		if (reader.getResourceIndex() == null)
			return false;

		// parse properties, image parts are not required for this
		reader.getResourceIndex().resetResources();

		while (reader.getResourceIndex().hasNextResource()) {
			if (decodeChunk(reader.getResourceIndex().nextResource(), true, dump)) {

			} else {
				return false;
			}
		}

		// update image data from blobs
		reader.getResourceIndex().resetFiles();
		// Each blob takes a length and then that many bytes. A length for which
		// ImageConverter.channelCount returns 0 fails the decode.
		while (reader.getResourceIndex().hasNextFile()) {

			final TrackBlob elem = reader.getResourceIndex().nextFile();
			final Long rem = readLength();
			final int depth = ImageConverter.channelCount(rem.intValue());
			if (depth == 0)
				return false;

			elem.setData(bits.readBytes(rem.intValue(), false));
		}

		// A type-7 resource whose format points to an existing resource that is not enabled is
		// itself enabled, so the image passes skip it.
		reader.getResourceIndex().resetResources();
		TextureElem elem;
		Integer txtIndex;
		while (reader.getResourceIndex().hasNextResource()) {

			elem = reader.getResourceIndex().nextResource();
			if (elem.isEnabled())
				continue;
			if (elem.getHeight().intValue() != 7)
				continue;
			txtIndex = elem.getFormat();

			if (txtIndex == null)
				continue;
			if (txtIndex.equals(-1))
				continue;
			TextureElem idxElem = reader.getResourceIndex().getResource(txtIndex);
			if (idxElem == null)
				continue;
			if (idxElem.isEnabled())
				continue;

			elem.setEnabled(true);
		}

		// parse texture image data
		reader.getResourceIndex().resetResources();
		// With warnings enabled, type-1 resources are decoded here and converted with asPalette
		// true, which bypasses the blob lookup.
		if (Log.isWarnEnabled()) {

			while (reader.getResourceIndex().hasNextResource()) {
				elem = reader.getResourceIndex().nextResource();
				if (!elem.isEnabled()) {
					if (elem.getHeight().equals(1)) {
						// read texture image data

						if (!decodeChunk(elem, false, dump))
							return false;
						if (!decodeImageData(elem, true))
							return false;

					}
				}
			}
		}

		reader.getResourceIndex().resetResources();

		// parse texture image data
		while (reader.getResourceIndex().hasNextResource()) {
			elem = reader.getResourceIndex().nextResource();
			// Skips enabled resources, types 4 and 9, and type 1 when it was handled above. A
			// resource with a parent reuses the parent's pixels and size instead of rereading its
			// chunk.
			if (!(Log.isWarnEnabled() && elem.getHeight().equals(1))
					&& !elem.getHeight().equals(4)
					&& !elem.getHeight().equals(9)
					&& (!elem.isEnabled())) {

				if (Log.isWarnEnabled() && elem.getParent() != null) {
					// reuse the parent texture
					elem.setRawData(elem.getParent().getRawData());
					elem.setMinimum(elem.getParent().getMinimum());
					elem.setMaximum(elem.getParent().getMaximum());
					elem.setDepth(elem.getParent().getDepth());

					if (!decodeImageData(elem, false))
						return false;

				} else {

					if (!decodeChunk(elem, false, dump))
						return false;

					if (!decodeImageData(elem, false))// read texture image data
						return false;

				}

			}
		}

		return true;
	}

	/**
	 * A blob found through the width field supplies the palette. Type 1 uses raw conversion
	 * instead, overwriting any palette result. A missing blob or a converter exception fails, and
	 * null is stored when neither branch applies.
	 */
	private Boolean decodeImageData(final TextureElem self,
			final Boolean asPalette) {

		byte[] data = null;

		final ImageConverter pNgl = new ImageConverter();
		TrackBlob palleteContainer;
		if (!asPalette && self.getWidth() != null
				&& self.getWidth().intValue() != -1) {

			palleteContainer = loader.getResourceIndex().getFile(
					self.getWidth());

			try {
				if (palleteContainer == null)
					throw new Exception("palette not found");
				data = pNgl.convertPalette(self.getRawData(),
						palleteContainer.getData(), self.getMinimum().intValue(),
						self.getMaximum().intValue(), self.getDepth().intValue(), null);
			} catch (final Exception e) {
				return false;
			}
		}

		if (self.getHeight().equals(1)) {

			try {
				data = pNgl.convertRaw(self.getRawData(), self.getMinimum().intValue(),
						self.getMaximum().intValue(), self.getFlags().intValue(), null);
			} catch (final Exception e) {
				return false;
			}
		}

		self.setExtraData(data);
		return true;
	}

}
