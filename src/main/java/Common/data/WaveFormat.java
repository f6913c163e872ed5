package Common.data;

/**
 * WaveFormat class: the sound entry for a 52-byte format chunk, the 18 bytes of
 * WaveFormatType18 followed by 34 bytes of format extension.
 */
public final class WaveFormat extends WaveFormatType18 {

	public WaveFormat() {
		// The 34 bytes of extension follow the 18-byte base: 18 + 34 = 52 bytes.
		formatExtension = new byte[34];
	}
}
