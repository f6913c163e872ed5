package Common.data;

import app.bitstream.SpectrumDecoder;

import java.util.ArrayList;

/**
 * The running event chain of an action: the decoded event tracks (getAnimation) and one
 * Keyframe cursor per track, in the order of the tracks (getKeys).
 */
public final class EventChunk {
	private SpectrumDecoder animation;
	/**
	 * Cursor i belongs to track i of animation. Replacing animation without rebuilding keys breaks
	 * that pairing.
	 */
	private ArrayList keys = new ArrayList();

	public EventChunk() {}

	public final SpectrumDecoder getAnimation() {
		return animation;
	}

	public final void setAnimation(SpectrumDecoder animation) {
		this.animation = animation;
	}

	/**
	 * The live list is returned, not a copy.
	 */
	public final ArrayList getKeys() {
		return keys;
	}
}
