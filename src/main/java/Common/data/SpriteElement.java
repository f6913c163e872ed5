/*
 * Holds a two-short sprite element and writes it as type then verticesId. toString picks one of
 * two formats depending on the type.
 */
package Common.data;

import Common.BinaryWriter;
import Common.Logger;

public final class SpriteElement extends Logger {
	private Short type; // unknown
	private Short verticesId;

	public SpriteElement(Short type, Short verticesId) {
		this.type = type;
		this.verticesId = verticesId;
	}
	
	public final void write(BinaryWriter writer) {
		writer.writeShort(type);
		writer.writeShort(verticesId);
	}
	
	@Override
	public final String toString() {
		// The cast wraps the literal, which is above Short.MAX_VALUE, so it can equal a Short; an
		// unboxed int literal would box to Integer and never match. A null type throws.
		if(type.equals((short) 0xC0DE)) {
			return String.format("Sprite Elem: type: 0xC0DE: (0x%x) verticesId=%d (0x%x)", type, verticesId, verticesId);			
		} else {
			return String.format("Sprite Elem: verticesId1=%d (0x%x) verticesId1=%d (0x%x)", type, type, verticesId, verticesId);
		}
	}
}
