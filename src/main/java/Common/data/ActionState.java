package Common.data;

import anim.track.EventTrack;
import app.bitstream.SceneObject;
import app.bitstream.SpectrumDecoder;

import java.util.ArrayList;

/**
 * Playback state of an action on one object: the running event chain (getEvents), a base
 * matrix (getMeta), playFlags (play mode in bits 0-3, 0x80 when the action has ended, speed in
 * frames per second in bits 16-23), the blend-out fields of an outgoing action (frames, time in
 * units of 1/15360 s, flags), the action id and phase index it plays, and state flags.
 */
public final class ActionState {
	private EventChunk events = new EventChunk();
	private Matrix4 meta = new Matrix4();
	private int playFlags;
	private int blendFrames;
	private int blendTime;
	private int blendFlags;
	/**
	 * Stays -1 until setActionId is called.
	 */
	private int actionId = -1;
	private int phaseIndex;
	private int stateFlags;

	public ActionState() {
		// A new state starts from the identity matrix, not an all-zero one.
		meta.set(Matrix4.identity());
	}

	/**
	 * Copies src into dest. dest gets its own event chain (same tracks, copies of the cursors)
	 * and its own base matrix, so that both states can play on independently.
	 */
	public static void copy(ActionState dest, ActionState src) {
		// This builds a new chain instead of sharing src's, so stepping dest's cursors leaves
		// src's alone. The decoder itself is shared.
		EventChunk chunk = new EventChunk();
		chunk.setAnimation(src.events.getAnimation());
		for (int i = 0; i < src.events.getKeys().size(); i++) {
			Keyframe from = (Keyframe) src.events.getKeys().get(i);
			Keyframe to = new Keyframe();
			to.setStateFlags(from.getStateFlags());
			to.setFrameIndex(from.getFrameIndex());
			to.setTime(from.getTime());
			to.setWeight(from.getWeight());
			chunk.getKeys().add(to);
		}
		dest.events = chunk;
		// A null base matrix stays null in dest.
		dest.meta = src.meta != null ? Matrix4.copy(src.meta) : null;
		dest.playFlags = src.playFlags;
		dest.blendFrames = src.blendFrames;
		dest.blendTime = src.blendTime;
		dest.blendFlags = src.blendFlags;
		dest.actionId = src.actionId;
		dest.phaseIndex = src.phaseIndex;
		dest.stateFlags = src.stateFlags;
	}

	/**
	 * Starts the event tracks of decoder from their first key: one cursor per track, at key 0 and
	 * time 0, active (state flag 1) when the track holds keys. owner is the object that plays them.
	 * Returns false, leaving the chain as it was, when there is no decoder or it has no tracks.
	 */
	public final boolean load(SpectrumDecoder decoder, SceneObject owner) {
		// Checked before the cursors are cleared, so a failed load keeps the old chain playable.
		if (decoder == null || decoder.getFlags() == null || decoder.getFlags().size() == 0) {
			return false;
		}
		ArrayList keys = events.getKeys();
		keys.clear();
		for (int i = 0; i < decoder.getFlags().size(); i++) {
			EventTrack track = (EventTrack) decoder.getFlags().get(i);
			Keyframe key = new Keyframe();
			// A null or empty track still gets a cursor, with flags 0 (inactive), so cursor i
			// keeps lining up with track i.
			if (track != null && track.getElements() != null && track.getElements().size() > 0) {
				key.setStateFlags((short) 1);
			}
			keys.add(key);
		}
		// The decoder is set only after the cursors are rebuilt, so it always matches them.
		events.setAnimation(decoder);
		return true;
	}

	public final EventChunk getEvents() {
		return events;
	}

	public final void setEvents(EventChunk events) {
		this.events = events;
	}

	public final Matrix4 getMeta() {
		return meta;
	}

	public final void setMeta(Matrix4 meta) {
		this.meta = meta;
	}

	public final int getPlayFlags() {
		return playFlags;
	}

	public final void setPlayFlags(int playFlags) {
		this.playFlags = playFlags;
	}

	public final int getBlendFrames() {
		return blendFrames;
	}

	public final void setBlendFrames(byte blendFrames) {
		// The byte is sign-extended, so a value above 127 is stored as a negative int.
		this.blendFrames = blendFrames;
	}

	public final int getBlendTime() {
		return blendTime;
	}

	public final void setBlendTime(int blendTime) {
		this.blendTime = blendTime;
	}

	public final int getBlendFlags() {
		return blendFlags;
	}

	public final void setBlendFlags(int blendFlags) {
		this.blendFlags = blendFlags;
	}

	public final int getActionId() {
		return actionId;
	}

	public final void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public final int getPhaseIndex() {
		return phaseIndex;
	}

	public final void setPhaseIndex(int phaseIndex) {
		this.phaseIndex = phaseIndex;
	}

	public final int getStateFlags() {
		return stateFlags;
	}

	public final void setStateFlags(int stateFlags) {
		this.stateFlags = stateFlags;
	}
}
