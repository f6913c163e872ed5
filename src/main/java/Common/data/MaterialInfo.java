package Common.data;

import Common.Logger;

/**
 * Holds two integers set only through setters.
 */
public final class MaterialInfo extends Logger {
	private Integer first;
	private Integer second;
	
	public final void setFirst(Integer value) {
		first = value;
	}
	
	public final void setSecond(Integer value) {
		second = value;
	}
}
