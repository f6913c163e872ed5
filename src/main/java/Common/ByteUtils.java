package Common;

import java.nio.ByteBuffer;

/**
 * Utility class for byte manipulation/conversion
 */
public final class ByteUtils
{
    private static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    
    /**
     * Converts a byte array into its equivalent hex string
     * representation.
     * @param bytes the bytes to convert
     * @return the string for the byte array
     */
    public static String toHex(byte[] bytes)
    {
	// Two hex digits per byte, so three bytes give six characters.
	char[] hexChars = new char[bytes.length << 1];
	
	for(int i = 0; i < bytes.length && 
		hexChars.length > i; i++)
	{
	    // Masking drops the sign extension, so -1 becomes 255 and prints as "FF" rather than
	    // indexing out of range.
	    int unsignedByte = bytes[i] & 0xFF;
	    hexChars[i << 1] = HEX_DIGITS[unsignedByte >>> 4];
	    hexChars[(i << 1) + 1] = HEX_DIGITS[unsignedByte & 0x0F];
	}
	
	return new String(hexChars);
    }
    
    /**
     * Takes a short and returns it in the opposite byte order
     * @param val the short to swap
     * @return the swapped short
     */
    public static short swapShort(short val)
    {
	// Masks after each shift discard the sign bits that the arithmetic shift brings in, e.g.
	// 0x1234 becomes 0x3412.
	return (short)(((val >> 8) & 0x000000FF) | 
		((val << 8) & 0x0000FF00));
    }
    
    /**
     * Takes a int and returns it in the opposite byte order
     * @param val the integer to swap
     * @return the swapped integer
     */
    public static int swapInt(int val)
    {
	int b1 = val & 0xff;
	int b2 = (val >> 8) & 0xff;
	int b3 = (val >> 16) & 0xff;
	// Unsigned shift keeps the top byte in 0..255 without a mask, e.g. 0x12345678 becomes
	// 0x78563412.
	int b4 = (val >>> 24);

	return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
    }
    
    /**
     * Converts an integer into its big-endian bytes
     * @param i the integer to convert
     * @return the four bytes of the integer
     */
    public static byte[] intToBytes(int i)
    {
	ByteBuffer bb = ByteBuffer.allocate(4);
	bb.putInt(i);
	return bb.array();
    }
    
    /**
     * Reads the int as an unsigned 32 bit value, so -1 gives 4294967295.
     */
    public static long unsignedInt(int i)
    {
	return i & 0xFFFFFFFFL;
    }

    /**
     * Reverses the low three bytes and drops the top byte, e.g. 0x00123456 becomes 0x00563412.
     */
    public static int swap24(int val)
    {
	int b1 = val & 0xff;
	int b2 = (val >> 8) & 0xff;
	int b3 = (val >> 16) & 0xff;

	return (b1 << 16) | (b2 << 8) | b3;
    }
}
