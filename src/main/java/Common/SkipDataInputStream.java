package Common;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replacement for DataInputStream that skips properly without throwing EOF exceptions
 */
public final class SkipDataInputStream extends DataInputStream 
{
    /**
     * Constructs the data input stream from the stream given
     * @param in The input stream to use for conversion
     */
    public SkipDataInputStream(InputStream in)
    {
	super(in);
    }

    /**
     * Skips the number of bytes specified
     * @param n the number of bytes to skip
     * @return the number actually skipped
     * @throws IOException when an I/O error is reached
     */
    public final long skipFully(final long n) throws IOException
    {
	long total = 0;

	while (total < n) 
	{
	    // The underlying skip may move fewer bytes than asked, so it is repeated until the count
	    // is reached.
	    long current = in.skip(n - total);

	    // Zero or a negative count means the end of the data or no progress; stopping here avoids
	    // an endless loop and returns the short total instead of throwing.
	    if (current <= 0) 
	    {
		break;
	    }

	    total += current;
	}

	return total;
    }
}
