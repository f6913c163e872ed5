/*
 * Defines a sound format header that is filled from a reader or from chunk values, reports
 * duration, sizes and format fields, and serializes back to bytes.
 */
package Common.data;

import Common.BinaryReader;

/**
 * Sound entry interface.
 * 
 */
public interface SoundEntry {
	float getDuration();
	int getHeaderSize();
	Short getFormatTag();
	
	/**
	 * Sets the chunk header values that serialize writes ahead of the format fields.
	 */
	void init(
		Integer chunkId, 
		Integer chunkSize, 
		Integer waveId, 
		Integer fmtId, 
		Integer subChunkSize, 
		Integer extraSize, 
		Integer reserved2, 
		Integer reserved3
	);
	
	boolean read(BinaryReader reader, boolean hasAdditional);
	
	void setExtended(boolean extended);
	int getDataSize();
	void setExtraBytes(final byte[] extraBytes);
	byte[] getExtraBytes();
	Short getNumChannels();
	Integer getSampleRate();
	Short getBlockAlign();
	byte[] serialize();
	void readExtra(BinaryReader reader);
}
