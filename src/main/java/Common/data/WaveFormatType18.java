package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * WaveFormatType18 class.
 * 
 */
public class WaveFormatType18 extends Logger implements SoundEntry {
	
	private boolean hasChunkInfo = false;
	
	private Integer chunkId;
	private Integer chunkSize;
	private Integer waveId;
	private Integer fmtChunkId;
	private Integer subChunkSize;
	private Short formatTag;
	private Short numChannels;
	private Integer sampleRate;
	private Integer byteRate;
	private Short blockAlign;
	private Short bitsPerSample;
	/**
	 * Unlike WaveFormatType16, a 2-byte extraSize and the extension come between bitsPerSample and
	 * dataChunkId.
	 */
	private Short extraSize;

	/**
	 * Format bytes after extraSize, kept as read: none here, 34 in the 52-byte WaveFormat.
	 */
	byte[] formatExtension = new byte[0];
	private Integer dataChunkId;
	private Integer dataSize;
	
	private byte[] extraBytes = null;
	
	private boolean extended = false;
	
	//--------------------------------------------------------------------------
	/**
	 * Method to get sound duration.
	 * 
	 * @return Duration.
	 */
	@Override
	public final float getDuration() {
		// Valid check
		if(
			dataSize != null && 
			sampleRate != null && 
			numChannels != null && 
			bitsPerSample != null
		) {
			// Return duration
			return dataSize / (sampleRate * numChannels * bitsPerSample / 8f);
		}
		// Zero when any input is unset; otherwise the result is dataSize over bytes per second, as
		// in WaveFormatType16.
		return 0f;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return header size.
	 * 
	 * @return Header size.
	 */
	@Override
	public final int getHeaderSize() {
		// Matches the bytes serialize writes before extraBytes: 20 + 4 + 8 + 4 + 2 + extension + 4 + 4.
		return 46 + formatExtension.length;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return sample rate.
	 * 
	 * @return Sample rate.
	 */
	@Override
	public final Integer getSampleRate() {
		return sampleRate;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return number of channels.
	 * 
	 * @return Number of channels.
	 */
	@Override
	public final Short getNumChannels() {
		return numChannels;
	}
	
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return block align.
	 * 
	 * @return Block align.
	 */
	@Override
	public final Short getBlockAlign() {
		return blockAlign;
	}
	
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return format tag.
	 * 
	 * @return Format tag.
	 */
	@Override
	public final Short getFormatTag() {
		return formatTag;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Public constructor.
	 */
	public WaveFormatType18() {
		// Nothing
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to set extra bytes.
	 */
	@Override
	public final void setExtraBytes(
		final byte[] extraBytes
	) {
		// Valid check
		if(extraBytes == null || extraBytes.length == 0) {
			// Null or empty input keeps any previous extraBytes; other input is stored as a copy.
			return;
		}
		
		// Allocate buffer
		this.extraBytes = new byte[extraBytes.length];
		
		// Set contents
		System.arraycopy(
			extraBytes, 
			0, 
			this.extraBytes, 
			0, 
			extraBytes.length
		);
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to get extra bytes.
	 */
	@Override
	public final byte[] getExtraBytes() {
		// Returns the stored array itself, not a copy.
		return extraBytes;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to set the chunk header values.
	 */
	@Override
	public final void init(
		final Integer chunkId, 
		final Integer chunkSize, 
		final Integer waveId, 
		final Integer fmtId, 
		final Integer subChunkSize, 
		final Integer extraSize, 
		final Integer reserved2, 
		final Integer reserved3
	) {
		this.chunkId = chunkId;
		this.chunkSize = chunkSize;
		this.waveId = waveId;
		this.fmtChunkId = fmtId;
		this.subChunkSize = subChunkSize;
		// Only the first five arguments are kept; extraSize, reserved2 and reserved3 are ignored.
		hasChunkInfo = true;
	}
	//--------------------------------------------------------------------------
	/**
	 * Method to read class from binary stream.
	 * 
	 * @return True on success.
	 */
	@Override
	public final boolean read(
		final BinaryReader reader,
		final boolean hasAdditional
	) {
		// Chunk fields are never read here
		hasChunkInfo = false;		
	
		// This 26-byte layout (plus the extension) is read the same way whatever hasAdditional or
		// extended hold.
		formatTag = reader.readShort(false);
		numChannels = reader.readShort(false);
		sampleRate = reader.readInt(false);
		byteRate = reader.readInt(false);
		blockAlign = reader.readShort(false);
		bitsPerSample = reader.readShort(false);
		extraSize = reader.readShort(false);
		formatExtension = reader.readBytes(formatExtension.length, false);
		dataChunkId = reader.readInt(false);
		dataSize = reader.readInt(false);

		// Check values
		if(
			formatTag == null ||
			numChannels == null ||
			sampleRate == null ||
			byteRate == null ||
			blockAlign == null ||
			bitsPerSample == null ||
			extraSize == null || 
			dataChunkId == null ||
			dataSize == null
		) {
			// Invalid values
			return false;
		}
		
		// Set success
		return true;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return the header as string.
	 * 
	 * @return String representation.
	 */
	@Override
	public final String toString() {
		String sb = "WaveFormatType18: ";
		if(hasChunkInfo) {
			sb = sb + String.format("ChunkSize: %d (0x%x)", chunkSize, chunkSize);
			sb = sb + String.format(", subChunkSize: %d (0x%x),", subChunkSize, subChunkSize);
		}
		sb = sb + String.format(" format: %d (0x%x)", formatTag, formatTag); 
		sb = sb + String.format(", numChannels: %d (0x%x)", numChannels, numChannels); 
		sb = sb + String.format(", sampleRate: %d (0x%x)", sampleRate, sampleRate); 
		sb = sb + String.format(", byteRate: %d (0x%x)", byteRate, byteRate); 
		sb = sb + String.format(", blockAlign: %d (0x%x)", blockAlign, blockAlign);
		sb = sb + String.format(", bitsPerSample: %d (0x%x)", bitsPerSample, bitsPerSample);
		// extraSize is printed in hex only.
		sb = sb + String.format(", extraDataSize: %x", extraSize);
		sb = sb + String.format(", dataSize: %d (0x%x)", dataSize, dataSize);
		return sb;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to return data size.
	 * 
	 * @return Data size.
	 */
	@Override
	public final int getDataSize() {
		// Unboxing throws NullPointerException while dataSize is unset.
		return dataSize;
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Method to write class to a byte array.
	 * 
	 * @return Serialized data.
	 */
	@Override
	public final byte[] serialize() {
		// Allocate buffer
		final BinaryWriter writer = new BinaryWriter();
		
		// Write data
		writer.writeInt(chunkId);
		// The chunk ints are written whatever hasChunkInfo holds; their order is the read order
		// plus the five leading chunk ints.
		writer.writeInt(chunkSize);
		writer.writeInt(waveId);
		writer.writeInt(fmtChunkId);
		writer.writeInt(subChunkSize);
		writer.writeShort(formatTag);
		writer.writeShort(numChannels);
		writer.writeInt(sampleRate);
		writer.writeInt(byteRate);
		writer.writeShort(blockAlign);
		writer.writeShort(bitsPerSample);
		writer.writeShort(extraSize);
		writer.writeBytes(formatExtension);
		writer.writeInt(dataChunkId);
		writer.writeInt(dataSize);
		writer.writeBytes(extraBytes);
		
		// Return data
		return writer.toByteArray();
	}

	@Override
	public final void setExtended(
		final boolean extended
	) {
		// Stored only; read here does not consult it.
		this.extended = extended;
	}

	/**
	 * Consumes no bytes, whereas WaveFormatType16 reads 20 here.
	 */
	@Override
	public final void readExtra(
		final BinaryReader reader
	) {
	}
}
