/*
 * Pairs a float value with an int index, both set once by the constructor and read through
 * getters.
 */
package Common.data;

public final class ValueIndex {
	private float value;
	private int index;

	public final float getValue() {
		return value;
	}
	
	public final int getIndex() {
		return index;
	}
	
	public ValueIndex(float value, int index) {
		this.value = value;
		this.index = index;
	}
}
