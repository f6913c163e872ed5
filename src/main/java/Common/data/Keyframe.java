package Common.data;

/**
 * Play cursor of one event track: state flag bits (1 the track is active, 2 the track is skipped,
 * 4 the current key has been entered), the index of the current key, the time spent in that key
 * in seconds, and a blend weight.
 */
public final class Keyframe {
	/**
	 * The flags are bits and combine. ActionState.load sets only 1; ActionState.copy carries them
	 * over as they are.
	 */
	private short stateFlags;
	private short frameIndex;
	private float time;
	private float weight;

	/**
	 * A new cursor is inactive (flags 0), at key 0, time 0, weight 0.
	 */
	public Keyframe() {}

	public final short getStateFlags() {
		return stateFlags;
	}

	public final void setStateFlags(short stateFlags) {
		this.stateFlags = stateFlags;
	}

	public final short getFrameIndex() {
		return frameIndex;
	}

	public final void setFrameIndex(short frameIndex) {
		this.frameIndex = frameIndex;
	}

	public final float getTime() {
		return time;
	}

	public final void setTime(float time) {
		this.time = time;
	}

	public final float getWeight() {
		return weight;
	}

	public final void setWeight(float weight) {
		this.weight = weight;
	}
}
