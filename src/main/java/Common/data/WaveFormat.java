package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * WaveFormat class: the sound entry for a 52-byte format chunk, the 18 bytes of
 * WaveFormatType18 followed by 34 bytes of format extension.
 * 
 */
public final class WaveFormat extends Logger implements SoundEntry {
	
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
	private Short extraSize;
	/**
	 * The 34 format bytes after extraSize, kept as read.
	 */
	private byte[] formatExtension;
	private Integer validBits;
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
		// Matches the bytes serialize writes before extraBytes: 20 + 52 + 4 + 4.
		return 80;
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
	public WaveFormat() {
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
		// Only the first five arguments are kept, as in WaveFormatType18.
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
		hasChunkInfo = false;
		
		// 60 bytes: the 52-byte format chunk, then the "data" id and the data size.
		formatTag = reader.readShort(false);
		numChannels = reader.readShort(false);
		sampleRate = reader.readInt(false);
		byteRate = reader.readInt(false);
		blockAlign = reader.readShort(false);
		bitsPerSample = reader.readShort(false);
		extraSize = reader.readShort(false);
		formatExtension = reader.readBytes(34, false);
		validBits = reader.readInt(false);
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
			formatExtension == null ||
			validBits == null ||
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
		String sb = "WaveFormat: ";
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
		writer.writeInt(validBits);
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
	 * Consumes no bytes, as in WaveFormatType18.
	 */
	@Override
	public final void readExtra(
		final BinaryReader reader
	) {
	}
}
