/*
 * Holds a group id and an array of VertexChunk slots whose size is set by setChunkCount. Until
 * setChunkCount runs, getChunks returns null.
 */
package Common.data;

import Common.Logger;

public final class GeometryGroup extends Logger {
	private Integer groupId;
	private Integer chunkCount;
	private VertexChunk[] chunks;
	
	public final void setGroupId(Integer value) {
		groupId = value;
	}
	
	public final Integer getGroupId() {
		return groupId;
	}
	
	public final VertexChunk[] getChunks() {
		return chunks;
	}
	
	public final void setChunkCount(Integer count) {
		chunkCount = count;
		// Each call replaces the array, which drops any chunks already stored.
		chunks = new VertexChunk[count];
	}
}
