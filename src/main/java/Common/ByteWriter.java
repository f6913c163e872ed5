package Common;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Packs 16 bit values into an eight byte buffer and writes it to the stream only when full or on
 * close, so values stay in the set byte order.
 */
class ByteWriter
{
    private OutputStream out;
    private ByteBuffer buffer;
   
    public ByteWriter(OutputStream out)
    {
	buffer = ByteBuffer.allocate(8);
	this.out = out;
    }
    
    /**
     * Sets the byte order used for the written values
     * @param order the byte order
     */
    public final void setOrder(ByteOrder order)
    {
	buffer.order(order);
    }
    
    public final void writeShort(short s) throws IOException
    {
	// When fewer than two bytes are free the buffer is written out first, so a short is never
	// split across a flush.
	if(buffer.remaining() < 2)
	{
	    flushBuffer();
	}
	
	buffer.putShort(s);
    }
    
    /**
     * Writes the buffered bytes to the stream and rewinds the buffer
     * @throws IOException when the stream cannot be written
     */
    private void flushBuffer() throws IOException
    {
	// Only bytes up to the position are written; the rest of the backing array is stale from
	// earlier rounds.
	out.write(buffer.array(), 
		buffer.arrayOffset(), 
		buffer.position());
	buffer.position(0);
    }
    
    /**
     * Flushes the buffer and closes the stream
     * @throws IOException when the stream cannot be written or closed
     */
    public final void close() throws IOException
    {
	// Without this flush, up to eight buffered bytes would be lost when the stream closes.
	flushBuffer();
	out.close();
    }
}
