/*
 * Holds two ints, set through their setters, and writes them as first and then second. If either
 * is unset, null is passed to the writer.
 */
package Common.data;

import Common.BinaryWriter;
import Common.Logger;

public final class MaterialInfo extends Logger {
	private Integer first;
	private Integer second;
	
	public final void setFirst(Integer value) {
		first = value;
	}
	
	public final void setSecond(Integer value) {
		second = value;
	}
	
	public final void write(BinaryWriter writer) {
		writer.writeInt(first);
		writer.writeInt(second);
	}
}
