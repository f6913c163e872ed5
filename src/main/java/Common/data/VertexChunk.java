/*
 * Holds a vertex count and a VertexPair array that are set separately, so getVertices returns null
 * until allocateVertices runs.
 */
package Common.data;

import Common.Logger;

public final class VertexChunk extends Logger {
	private Integer count;
	private VertexPair[] vertices;
	
	public final void setCount(Integer value) {
		count = value;
	}

	public final Integer getCount() {
		return count;
	}

	public final VertexPair[] getVertices() {
		return vertices;
	}
	
	/**
	 * The array size comes from this argument, not from the count field.
	 */
	public final void allocateVertices(int count) {
		vertices = new VertexPair[count];
	}
}
