package Common.data;

import Common.BinaryWriter;
import Common.Logger;

/**
 * Holds header values and an element array sized by the element count.
 */
public final class Sprite extends Logger {
	private Float firstValue;
	private Float secondValue;
	private Integer unknownValue;
	private Integer elementCount;
	private SpriteElement[] elements;

	public final SpriteElement[] getElements() {
		return elements;
	}
	
	public Sprite(Float firstValue, Float secondValue, Integer unknownValue, Integer elementCount) {
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.unknownValue = unknownValue;
		this.elementCount = elementCount;
		// Unboxing elementCount throws on null; a negative count throws NegativeArraySizeException.
		// Slots start as null.
		elements = new SpriteElement[elementCount];
	}
	
	/**
	 * Writes the header values in the constructor's order; the elements are written apart.
	 */
	public final void write(BinaryWriter writer) {
		writer.writeFloat(firstValue);
		writer.writeFloat(secondValue);
		writer.writeInt(unknownValue);
		writer.writeInt(elementCount);
	}

	@Override
	public final String toString() {
		return String.format("Sprite: spf1=%f spf2=%f spUnk1=%d (0x%x) spElemNum=%d (0x%x)",
				firstValue, secondValue, unknownValue, unknownValue, elementCount, elementCount);
	}
}
