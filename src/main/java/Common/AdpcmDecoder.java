package Common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The Class AdpcmDecoder.
 */
public final class AdpcmDecoder {

	/** The Constant s_StepTable. */
	private final static int s_StepTable[] = 
	{
		230, 230, 230, 230, 307, 409, 512, 614, 768, 614, 512, 409, 307, 230, 230, 230
	};

	/** The Constant s_AdaptCoeff1. */
	private final static int s_AdaptCoeff1[] = 
	{ 
		256, 512, 0, 192, 240, 460, 392 
	};
	
	/** The Constant s_AdaptCoeff2. */
	private final static int s_AdaptCoeff2[] = 
	{ 
		0,-256, 0, 64, 0,-208,-232 
	};
	
	/**
	 * Extract nibbles.
	 *
	 * @param db the byte holding two codes
	 * @param _array receives the high and low nibble
	 */
	private static void extractNibbles(int db, int[]_array) {
		// The high nibble is decoded before the low one.
		_array[0] = db >>> 4;				// Hi Nibble
		_array[1] = db & 0x0F;				// Low Nibble
	}

	/**
	 * Calc Sample.
	 *
	 * @param nCode the four bit code
	 * @param nCoeff the predictor coefficient index
	 * @param iCurSamp the current sample, updated to the new sample
	 * @param iPrev1 the previous sample, updated to the old current sample
	 * @param nDelta the quantisation step, updated for the next sample
	 * @return the decoded sample
	 */
	private static short calcSample(int nCode, int nCoeff, short[] iCurSamp, short[] iPrev1, short[] nDelta)
	{
		int		iPredSamp;			// Predictor for current sample
		short		iCurSamp_new;			// new sample
		int		iCurSamp_raw;			// new sample before clamping
		byte		iErrorDelta;			// Error delta from codeword

		// First, we need to sign extend our nibble to 8 bits.  A
		// 4 bit signed number (ie, 0x0F) would have a value of -1.  An 8 bit
		// signed number (0xFF) is also -1, but has a lot more resolution.
		iErrorDelta = (byte)nCode;

		// Codes 8 to 15 stand for -8 to -1, e.g. 0xF gives -1.
		if ( ( nCode & 0x08 ) == 0x08 )
			iErrorDelta -= 16;

		// Calculate the ADPCM predictor for the new sample:
		iCurSamp_raw = iCurSamp[0]	// Multiply by first ADPCM coefficient
			* s_AdaptCoeff1[nCoeff];
		iCurSamp_raw += iPrev1[0]		// Multiply by second ADPCM coefficient
			* s_AdaptCoeff2[nCoeff];
		// Predictor is (sample1 * coeff1 + sample2 * coeff2) / 256, e.g. 100 * 512 + 50 * -256
		// gives 150.
		iPredSamp = iCurSamp_raw / 256;  // Scale by 256 (divide by 2^8)

		// Update the predictor based on the value stored in the WAVE file
		iCurSamp_raw = iPredSamp + iErrorDelta * nDelta[0];

		// Clamped to the 16 bit range so large deltas saturate instead of wrapping.
		if ( iCurSamp_raw < -32768 )
			iCurSamp_new = -32768;
		else if ( iCurSamp_raw > 32767 )
			iCurSamp_new = 32767;
		else
			iCurSamp_new = (short)iCurSamp_raw;

		// Scoot the samples back by one...
		iPrev1[0] = iCurSamp[0];
		iCurSamp[0] = iCurSamp_new;

		// Update the quantization step:
		nDelta[0] = (short)(s_StepTable[nCode] * nDelta[0] / 256);
		// The step never falls below 16, so decoding cannot stall at a zero step.
		if( nDelta[0] < 16 )
			nDelta[0] = 16;

		return iCurSamp_new;
	}

	/**
	 * Decode.
	 *
	 * @param in the MS ADPCM wave data
	 * @param nChannels the number of channels
	 * @param nBlockAlign the size of a block in bytes
	 * @return the decoded 16 bit PCM samples
	 */
	public static byte[] decode(ByteBuffer in, short nChannels, short nBlockAlign)
	{
		// Set byte order to Little Endian (Wav Files)
		ByteOrder blockByteOrder = ByteOrder.LITTLE_ENDIAN;
		// Header shorts are read little-endian, and the output samples are written little-endian
		// too.
		in.order(blockByteOrder);
		try {
			ByteArrayOutputStream out_stream = new ByteArrayOutputStream();
			ByteWriter out = new ByteWriter(out_stream);
			out.setOrder(blockByteOrder);

			int nCoeff;		// Predictor coefficient index

			int[] nCodes = new int[2];     // Two calculated codes from current sample

			short[] nDelta = new short[1];     // Quantisation step

			short[] iCurSamp = new short[1];   // Decoded sample for sample1
			short[] iPrev1	= new short[1];	// Sample 1 for current block

			// A block is decoded only while a full block still fits after the current position;
			// trailing partial data is ignored.
			long lastBlockStart = (in.limit() - nBlockAlign);
			// ADPCM is compressed to 4 bits per sample, stereo samples and mono samples, they are
			// compressed slightly differently...
			if (nChannels == 1) { // Mono Mode Encoding

				while (in.position() <= lastBlockStart)
				{
					// First read the block header information
					// The block header is seven bytes long, 1 byte of predictor, two bytes of quantisation,
					// two bytes each for sample 1 and sample 2.
					// NB. The 16 bit numbers are little endian.

					// ====== Block header, our two tone codes and two sample one's ======

					nCoeff = in.get() & 0xff;	// Read front predictor

					// A header coefficient index of 7 or more would index past the coefficient
					// tables.
					nDelta = new short[] { in.getShort() };	// Read quantisation

					iCurSamp = new short[] { in.getShort() };	// Read sample 1
					iPrev1 = new short[] { in.getShort() };	// Read sample 2

					// Write the decoded samples to the data buffer
					out.writeShort(iPrev1[0]);
					out.writeShort(iCurSamp[0]);

					// ====== Block data ======
					// Decode the remaining data in this block
					for(int i = 7; i < nBlockAlign; i++) {
						// Each byte holds two four bit codes, hi nibble, then low nibble
						// Code = Predictor + (ErrorDelta * QuantStepSize);
						// Using above calculate the new PCM sample (little endian)
						extractNibbles(in.get() & 0xff, nCodes);

						for(int k = 0; k < 2; k++ ) {
							// Calculate the new PCM sample (for our one channel)
							short n = calcSample(nCodes[k], nCoeff, iCurSamp, iPrev1, nDelta);
							out.writeShort(n);
						}
					}
				}
			}
			else if (nChannels == 2) {

				while (in.position() <= lastBlockStart) {
					// First read the block header information
					// The block header is fourteen bytes long, for each channel 1 byte of predictor,
					// two bytes of quantisation and two bytes each for sample 1 and sample 2.
					// NB. The 16 bit numbers are little endian.

					// ====== Block header, our two tone codes and two sample one's ======

					nCoeff = in.get() & 0xff;	// Read hi nibble coefficient
					int nCoeff2 = in.get() & 0xff; // Read low nibble coefficient

					nDelta = new short[]{ in.getShort() };// Read hi nibble quant
					short[] nDelta2 = new short[]{ in.getShort() };// Read low nibble quant

					iCurSamp = new short[]{ in.getShort() };	// Read hi nibble sample 1
					short[] iCurSamp2 = new short[]{ in.getShort() }; // Read low nibble sample 1

					iPrev1 = new short[]{ in.getShort() };	// Read hi nibble sample 2
					short[] iPrev2 = new short[]{ in.getShort() };	// Read low nibble sample 2

					// Write the decoded samples to the data buffer
					out.writeShort(iPrev1[0]);
					out.writeShort(iPrev2[0]);

					out.writeShort(iCurSamp[0]);
					out.writeShort(iCurSamp2[0]);

					// ====== Block data ======
					// Decode the remaining data in this block
					for(int i = 14; i < nBlockAlign; i++ ) {
						// Each byte holds two four bit codes, hi nibble, then low nibble
						// Code = Predictor + (ErrorDelta * QuantStepSize)
						// Using above calculate the new PCM sample (little endian)
						extractNibbles(in.get() & 0xff, nCodes);
						// Calculate new samples both left and right channels
						out.writeShort(calcSample(nCodes[0], nCoeff, iCurSamp, iPrev1, nDelta));
						out.writeShort(calcSample(nCodes[1], nCoeff2, iCurSamp2, iPrev2, nDelta2));
					}
				}
			}
			else {
				throw new AssertionError("MSADPCM WAVEDATA IS NOT MONO OR STEREO!");
			}

			// Closing the writer flushes the last buffered samples before the bytes are taken.
			out.close();
			out_stream.close();

			return out_stream.toByteArray();
		} catch (IOException ex) {
			// Should never happen
			throw new AssertionError("This should not happen as no I/O resources are used", ex);
		}
	}
}
