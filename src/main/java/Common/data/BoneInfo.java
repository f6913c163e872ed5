package Common.data;

import Common.Logger;

public final class BoneInfo extends Logger {
	private Short boneId;
	private Short parentId; // unknown
	private Short[] weights;

	/**
	 * The weights array is sized by parentId, so its length always equals that value.
	 */
	public BoneInfo(Short boneId, Short parentId) {
		this.boneId = boneId;
		this.parentId = parentId;
		// A null or negative parentId throws here.
		this.weights = new Short[parentId];
	}
	
	public final Short getBoneId() {
		return boneId;
	}
	
	public final Short getParentId() {
		return parentId;
	}
	
	public final Short[] getWeights() {
		return weights;
	}
}
