/*
 * Holds two shorts and writes them as first then second, passing any null field straight to the
 * writer.
 */
package Common.data;

import Common.BinaryWriter;
import Common.Logger;

public final class VertexPair extends Logger {
	private Short first;
	private Short second;
	
	public VertexPair(Short first, Short second) {
		this.first = first;
		this.second = second;
	}
	
	public final void write(BinaryWriter writer) {
		writer.writeShort(first);
		writer.writeShort(second);
	}
}
