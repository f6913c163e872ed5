package Common;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Class used for opening binary data files into memory
 */
public final class BinaryReader extends Logger
{
    private SkipDataInputStream dataStream;          // File reading data stream
    private FileInputStream fileStream;              // File input stream
    private BufferedInputStream bufferedStream;      // Buffered stream

    /**
     * Holds one of the state values: no source, file source or byte array source.
     */
    private int mode;
    private int reserved;
    private int stateNone;
    private int stateFile;
    private int stateBytes;
    private int modeDefault;
    private int modeAlt;
    private File file;              // The file being read from
    private byte[] data;            // Data being read from
    private long position;          // The position of reading

    /**
     * Opens a byte array for reading
     * @param data the bytes to read from
     */
    public BinaryReader(byte[] data)
    {
	dataStream = null;
	fileStream = null;
	bufferedStream = null;

	stateNone = 0;
	stateFile = 1;
	stateBytes = 2;

	modeDefault = 0;
	modeAlt = 1;

	file = null;
	this.data = null;

	position = 0;

	mode = modeDefault;

	/* Open the read from bytes stream */
	openBytes(data);
    }

    /**
     * Opens a binary file for reading
     * @param file the file reference to open
     */
    public BinaryReader(File file)
    {
	dataStream = null;
	fileStream = null;
	bufferedStream = null;

	stateNone = 0;
	stateFile = 1;
	stateBytes = 2;

	modeDefault = 0;
	modeAlt = 1;

	this.file = null;
	data = null;

	position = 0;

	mode = modeDefault;

	/* Open the file */
	openFile(file);
    }

    /**
     * Opens the byte array input stream
     * @return if the operation was successful
     */
    private boolean openBytes(byte[] data)
    {
	if (data == null)
	{
	    return false;
	}

	// Any stream already open is closed before the new one replaces it.
	if(this.isOpen()) this.close();

	/* Try to create the streams */
	try
	{
	    /* Create the input streams */
	    ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
	    bufferedStream = new BufferedInputStream(byteStream);
	    dataStream = new SkipDataInputStream(bufferedStream);
	}
	catch (Exception exception)
	{
	    return false;
	}

	// The byte array is kept so getLength and a backward seek can reopen it.
	mode = stateBytes;
	this.data = data;
	position = 0;

	return true;
    }

    /**
     * Opens the file input stream
     * @param fileReference the file to read from
     * @return if the operation was successful
     */
    private boolean openFile(File fileReference)
    {
	if(this.isOpen()) this.close();

	/* Try to create the streams */
	try
	{
	    fileStream = new FileInputStream(fileReference);
	    bufferedStream = new BufferedInputStream(fileStream);
	    dataStream = new SkipDataInputStream(bufferedStream);
	}
	catch (Exception exception)
	{
	    return false;
	}

	mode = stateFile;
	// The file is kept so getLength and a backward seek can reopen it.
	file = fileReference;
	position = 0;

	return true;
    }

    /**
     * Checks if the reader is active ie initalized correctly
     * @return if it can read data
     */
    public final boolean isOpen()
    {
	if(mode != stateNone)
	{
	    return true;
	}

	return false;
    }

    /**
     * Closes the data stream for this object
     * @return if the operation was successful
     */
    public final boolean close()
    {
	boolean success = true;
	file = null;
	// Clearing the source first means close leaves no source to reopen, so the mode goes back to none.
	data = null;

	if(!this.isOpen()) return true;
	mode = stateNone;

	try
	{
	    dataStream.close();
	}
	catch(Exception e)
	{
	    success = false;
	};

	try
	{
	    bufferedStream.close();
	}
	catch(Exception e)
	{
	    success = false;
	};

	try
	{
	    if(fileStream != null)
	    {
		fileStream.close();
	    }
	}
	catch(Exception e)
	{
	    success = false;
	};

	return success;
    }

    /**
     * Reads the requested bytes from the reader as long as file is still open
     * @param byteCount the number of bytes to read
     * @param peek whether to move reading position
     * @return the bytes read from the file
     */
    public final byte[] readBytes(int byteCount, boolean peek)
    {
	// Saved so a peek can restore the position counter along with the stream.
	long oldPosition = position;

	if(!this.isOpen()) return null;

	/* Create the byte array */
	byte[] bytes = new byte[byteCount];

	if(peek)
	{
	    /* Bookmark the position */
	    dataStream.mark(byteCount);
	}

	/* Read all of the bytes into the array */
	try
	{
	    // Fails, and returns null, when the data ends before byteCount bytes.
	    dataStream.readFully(bytes);
	    position += byteCount;
	}
	catch (Exception exception)
	{
	    try
	    {
		if(peek)
		{
		    dataStream.reset();

		    position = oldPosition;
		}
	    }
	    catch (Exception e)
	    {
	    };

	    return null;
	}

	try
	{
	    if(peek)
	    {
		/* Reset to bookmark */
		dataStream.reset();

		position = oldPosition;
	    }
	}
	catch (Exception exception)
	{
	    return null;
	}

	return bytes;
    }

    /**
     * Reads a string from the open file
     * @param peek whether to move reading position
     * @return the string that was read
     */
    public final String readString(boolean peek)
    {
	if(!this.isOpen()) return null;

	long oldPosition = position;

	ByteArrayOutputStream stringBytes = new ByteArrayOutputStream();

	Byte indexByte;

	do
	{
	    // Reads in non-peek mode; a peek seeks back to where the string began, as the string's
	    // length is not known for a bookmark.
	    indexByte = readByte(false);
	    if(indexByte == null)
	    {
		if(peek) seek(oldPosition);
		return null;
	    }

	    // The zero terminator is written too, so the returned string ends with a NUL character.
	    stringBytes.write(indexByte.byteValue());
	} while(indexByte.byteValue() != 0);

	if(peek && !seek(oldPosition)) return null;

	byte[] stringByteArray = stringBytes.toByteArray();

	String returnString = new String(stringByteArray, 0, stringByteArray.length, Charset.forName("ISO-8859-1"));

	return returnString;
    }

    /**
     * Reads a string from a fixed size block of chars
     * @param stringLength the size of the block
     * @param peek unused, the reading position always moves
     * @return the string that was read
     */
    public final String readFixedString(int stringLength, boolean peek)
    {
	return readTerminatedString(stringLength, false, false);
    }

    /**
     * Reads a string from a fixed size block of chars
     * @param stringLength the size of the block
     * @param peek whether to move reading position
     * @param hasNulTerminator whether the string ends at the first zero byte
     * @return the string that was read
     */
    public final String readTerminatedString(int stringLength, boolean peek, boolean hasNulTerminator)
    {
	byte[] stringBytes;
	if((stringBytes = readBytes(stringLength, peek)) == null) return null;
	int realLength = stringBytes.length;

	if(hasNulTerminator)
	{
	    realLength = 0;
	    for(int i = 0; i < stringBytes.length; i++)
	    {
		// Stops at the first zero byte; with no zero byte the whole block is used.
		if(stringBytes[i] == 0)
		{
		    break;
		}
		realLength++;
	    }
	}

	// ISO-8859-1 maps every byte to one character, so no byte is lost or rejected.
	return new String(stringBytes, 0, realLength, Charset.forName("ISO-8859-1"));
    }

    /**
     * Reads a sequence of bytes as a signed integer
     * @param peek whether to move reading position
     * @return the signed integer read from data
     */
    public final Integer readInt(boolean peek)
    {
	int returnValue;

	long oldPosition = position;

	if(!this.isOpen()) return null;

	/* Bookmark position */
	if(peek) dataStream.mark(4);

	/* Try to read the integer from the stream */
	try
	{
	    // DataInputStream reads big-endian; swapping gives the little-endian value of the data.
	    returnValue = ByteUtils.swapInt(dataStream.readInt());

	    position += 4;
	}
	catch (Exception exception)
	{
	    try
	    {
		if(peek)
		{
		    dataStream.reset();

		    position = oldPosition;
		}
	    }
	    catch (Exception e)
	    {
	    };

	    return null;
	}

	/* Try to go back to bookmark */
	try
	{
	    if(peek)
	    {
		dataStream.reset();

		position = oldPosition;
	    }
	}
	catch (Exception exception)
	{
	    return null;
	}

	return returnValue;
    }

    /**
     * Reads a sequence of bytes as a float
     * @param peek whether to peek at the float
     * @return the float read from the file
     */
    public final Float readFloat(boolean peek)
    {
	long oldPosition = position;

	if(!this.isOpen()) return null;

	/* Try to read the float from the stream */
	float returnValue;

	try
	{
	    // The bytes are swapped to little-endian before being reinterpreted as float bits.
	    returnValue = Float.intBitsToFloat(ByteUtils.swapInt(dataStream.readInt()));

	    position += 4;

	}
	catch (Exception exception)
	{
	    return null;
	}

	/* A peek goes back to where the value began */
	if(peek && !seek(oldPosition)) return null;

	return returnValue;
    }

    /**
     * Reads a little-endian short from the file
     * @param peek whether to move reading position
     * @return the short
     */
    public final Short readShort(boolean peek)
    {
	long oldPosition = position;

	if(!this.isOpen()) return null;

	short returnValue;

	/* Try to read a short from the stream */
	try
	{
	    // The short is swapped to little-endian like readInt.
	    returnValue = ByteUtils.swapShort(dataStream.readShort());

	    position += 2;
	}
	catch (Exception exception)
	{
	    return null;
	}

	/* A peek goes back to where the value began */
	if(peek && !seek(oldPosition)) return null;

	return returnValue;
    }

    /**
     * Reads a byte from the file
     * @param peek whether to move reading position
     * @return the byte
     */
    public final Byte readByte(boolean peek)
    {
	long oldPosition = position;

	if(!this.isOpen()) return null;

	byte returnValue;

	/* Try to read the byte from the stream */
	try
	{
	    /* Try to read the byte */
	    returnValue = dataStream.readByte();

	    /* Advance the offset */
	    position += 1;
	}
	catch (Exception exception)
	{
	    return null;
	}

	/* A peek goes back to where the value began */
	if(peek && !seek(oldPosition)) return null;

	return returnValue;
    }

    public final long getPosition()
    {
	return position;
    }

    /**
     * Gets the length of the opened file
     * @return the length of the file
     */
    public final long getLength()
    {
	/* Check if there is a file open to read from */
	if(!this.isOpen()) return 0;

	// Bytes mode uses the array length and file mode the file length on disk.
	if(mode == stateBytes) return data.length;
	if(mode == stateFile) return file.length();

	return 0;
    }

    /**
     * Seeks the seek cursor to a new position in the data stream
     * @param position the position to seek the cursor to
     * @return where the cursor matches requested position
     */
    public final boolean seek(long position)
    {	
	if(!this.isOpen()) return false;

	try
	{
	    if(mode != stateFile && mode != stateBytes)
	    {
		return false;
	    }	

	    // Seeking to or past the end is rejected, so position stays below the source length.
	    if(mode == stateFile && (position >= file.length()))
	    {
		return false;
	    }

	    if(mode == stateBytes && (position >= data.length))
	    {
		return false;
	    }

	    // Forward seeks skip from the current position; streams cannot go back, so backward seeks
	    // reopen the source and skip from zero.
	    if(position > this.position)
	    {
		dataStream.skipFully(position - this.position);
	    }
	    else
	    {
		boolean success = false;

		// Copied because close clears the file and data fields before reopening.
		File tempFile = file;
		byte[] tempData = data;

		/* Reopen the source to read again from the start */
		if(this.isOpen())
		{
		    if(mode == stateFile)
		    {
			this.close();
			mode = stateNone;
			if(this.openFile(tempFile))
			{
			    this.position = 0;
			    success = true;
			}
		    }
		    else if(mode == stateBytes)
		    {
			this.close();
			mode = stateNone;
			if(this.openBytes(tempData))
			{
			    this.position = 0;
			    success = true;
			}
		    }
		}

		if(success == false)
		{
		    return false;
		}

		// A short skip is not detected, so position is set to the target even if the data ended
		// early.
		dataStream.skipFully(position);
	    }
	}
	catch(IOException e)
	{
	    return false;
	};

	this.position = position;
	return true;
    }
}
