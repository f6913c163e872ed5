package Common.data;

import Common.Logger;

public final class BoneInfo extends Logger {
	private Short boneId;
	private Short weightCount;
	private Short[] weights;

	/**
	 * The weights array is sized by weightCount, so its length always equals that value.
	 */
	public BoneInfo(Short boneId, Short weightCount) {
		this.boneId = boneId;
		this.weightCount = weightCount;
		// A null or negative weightCount throws here.
		this.weights = new Short[weightCount];
	}
	
	public final Short getBoneId() {
		return boneId;
	}
	
	public final Short getWeightCount() {
		return weightCount;
	}
	
	public final Short[] getWeights() {
		return weights;
	}
}
