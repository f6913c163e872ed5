package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

/**
 * WaveFormatType16 class.
 * 
 */
public final class WaveFormatType16 extends Logger implements SoundEntry {
	
	/**
	 * Set only by init and cleared at the start of every read.
	 */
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
	private Integer dataChunkId;
	private Integer dataSize;
	
	private byte[] extraBytes = null;
	
	private boolean extended = false;
	private int validBits;
	private int channelMask; 
	private int reserved1; 
	private int reserved2;
	private Short guidPart;
	private byte[] extraRead = null;
	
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
		// Zero when any input is unset. Otherwise the result is dataSize over bytes per second:
		// 44100 Hz, 2 channels and 16 bits give 176400, so 352800 bytes last 2.0 s. The rate
		// product is int arithmetic, done before the float division.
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
		// Matches the bytes serialize writes before extraBytes: 5 ints (20), 2 shorts (4), 2 ints
		// (8), 2 shorts (4), 2 ints (8).
		return 44;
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
	public WaveFormatType16() {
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
			// Null or empty input keeps any previous extraBytes. Other input is stored as a copy,
			// so later changes to the caller's array do not reach this entry.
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
		// The argument names do not match the fields they fill: extraSize goes to validBits,
		// reserved2 to reserved1, and reserved3 to channelMask. The dataChunkId field is not set
		// here.
		this.validBits = extraSize;
		this.reserved1 = reserved2;
		this.channelMask = reserved3;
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
		// extended chooses the stream layout, so it must be set before read.
		if(extended) {
			// Chunk fields are never read here
			hasChunkInfo = false;		
			if(hasChunkInfo) {
				chunkSize = reader.readInt(false);
				chunkId = reader.readInt(false);
				validBits = reader.readInt(false);
				reserved1 = reader.readInt(false);
				fmtChunkId = reader.readInt(false);
				channelMask = reader.readInt(false);
				subChunkSize = reader.readInt(false);	
				waveId = 0;
			}
			
			// The extended layout is dataChunkId, reserved2 and dataSize, then the format fields,
			// then guidPart: 30 bytes.
			dataChunkId = reader.readInt(false);
			reserved2 = reader.readInt(false);
			dataSize = reader.readInt(false);
			formatTag = reader.readShort(false);
			numChannels = reader.readShort(false);
			sampleRate = reader.readInt(false);
			byteRate = reader.readInt(false);
			blockAlign = reader.readShort(false);
			bitsPerSample = reader.readShort(false);
			guidPart = reader.readShort(false);
		
			if(hasChunkInfo) {
				// Check values
				if(
					chunkId == null || 
					chunkSize == null || 
					waveId == null ||
					fmtChunkId == null ||
					subChunkSize == null ||
					formatTag == null ||
					numChannels == null ||
					sampleRate == null ||
					byteRate == null ||
					blockAlign == null ||
					bitsPerSample == null ||
					dataChunkId == null || 
					dataSize == null
				) {
					// Invalid values
					return false;
				}
			}
			else {
				// Check values
				if(
					formatTag == null ||
					numChannels == null ||
					sampleRate == null ||
					byteRate == null ||
					blockAlign == null ||
					bitsPerSample == null ||
					dataChunkId == null || 
					dataSize == null
				) {
					// Invalid values
					return false;
				}
			}
			
			// Set success
			return true;
		}
		
		// Chunk fields are never read here
		hasChunkInfo = false;		
		if(hasChunkInfo) {
			chunkId = reader.readInt(false);
			chunkSize = reader.readInt(false);
			waveId = reader.readInt(false);
			fmtChunkId = reader.readInt(false);
			subChunkSize = reader.readInt(false);	
		}
		
		// The standard layout is 24 bytes and matches serialize without the five leading chunk
		// ints. Here dataChunkId directly follows bitsPerSample.
		formatTag = reader.readShort(false);
		numChannels = reader.readShort(false);
		sampleRate = reader.readInt(false);
		byteRate = reader.readInt(false);
		blockAlign = reader.readShort(false);
		bitsPerSample = reader.readShort(false);
		dataChunkId = reader.readInt(false);
		dataSize = reader.readInt(false);
	
		if(hasChunkInfo) {
			// Check values
			if(
				chunkId == null || 
				chunkSize == null || 
				waveId == null ||
				fmtChunkId == null ||
				subChunkSize == null ||
				formatTag == null ||
				numChannels == null ||
				sampleRate == null ||
				byteRate == null ||
				blockAlign == null ||
				bitsPerSample == null ||
				dataChunkId == null || 
				dataSize == null
			) {
				// Invalid values
				return false;
			}
		}
		else {
			// Check values
			if(
				formatTag == null ||
				numChannels == null ||
				sampleRate == null ||
				byteRate == null ||
				blockAlign == null ||
				bitsPerSample == null ||
				dataChunkId == null || 
				dataSize == null
			) {
				// Invalid values
				return false;
			}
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
		String sb = "WaveFormatType16: ";
		// Chunk values appear only after init and before any read, because read clears the flag.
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
		// The five chunk ints are written whatever hasChunkInfo holds. Output is 44 bytes plus
		// extraBytes; reserved2, guidPart and extraRead are never written.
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
		// Only read consults this flag.
		this.extended = extended;
	}
	
	@Override
	public final void readExtra(
		final BinaryReader reader
	) {
		// Consumes exactly 20 bytes, kept in extraRead, separate from extraBytes, which serialize
		// writes.
		extraRead = reader.readBytes(20, false);
	}
}
