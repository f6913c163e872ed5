/*
 * Plays keyframed motion on scene nodes. It advances per-track cursors by the elapsed time, writes
 * interpolated translations and rotations into node matrices, moves actions through their phases
 * and loops, and cross-fades a new action against the one it replaces. updateTrack is the
 * per-frame entry point and calls advanceTrack. advanceTrack scales time by the action's speed and
 * steps the tracks through stepChain or stepAll, which call stepSegment to walk keys and fire key
 * actions. playTrack chooses a transition and loads phase 0 through playKey. The fields rootNode,
 * currentNode, sequence, currentSegment, currentPosition, currentKey, transform, chain and elapsed
 * carry the context between these methods, so nested calls such as applyFlags and playKey save and
 * restore them. Key lengths are counted in 60 Hz frames.
 */
package solranex.animation;

import Common.data.Action;
import Common.data.TransitionPlay;
import Common.data.ActionState;
import Common.data.BoolFloatPair;
import Common.data.EventChunk;
import Common.data.Keyframe;
import Common.data.Matrix4;
import Common.data.Quaternion;
import Common.data.CountedList;
import Common.data.TransitionKey;
import Common.data.ValueIndex;
import Common.data.Vector2;
import Common.data.Vector3;

import anim.track.EventTrack;
import anim.track.TrackEntry;
import anim.track.TrackHeader;
import app.bitstream.BasicRecord;
import app.bitstream.ExtendedRecord;
import app.bitstream.SceneObject;
import app.bitstream.SpectrumDecoder;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Each instance keeps the active playback context in its fields, so every private method works on
 * whatever node, track and cursor its caller last assigned.
 */
public final class MotionPlayer {

	/**
	 * Node whose action is being stepped. A track with no target of its own drives this node, and
	 * bone ids are looked up among its children.
	 */
	private SceneObject rootNode;
	/**
	 * Node driven by the track being stepped. stepChain, stepAll and stepBackward reassign it for
	 * each track.
	 */
	private SceneObject currentNode;
	/**
	 * Track list of the chunk being stepped. hasBlockingSegment and the jump-key case of
	 * stepSegment scan it in order.
	 */
	private SpectrumDecoder sequence;
	/**
	 * Track being stepped. applyKeyMotion, applySegmentKeys and the positional-key case read its
	 * keys, key count and bone id from here, not from their arguments.
	 */
	private EventTrack currentSegment;
	/**
	 * Last key read by a stepping loop.
	 */
	private TrackHeader currentKey;
	/**
	 * Cursor of currentSegment: the key index, the time spent inside that key in seconds, and
	 * state bits (1 active, 2 skipped, 4 key already entered).
	 */
	private Keyframe currentPosition;
	/**
	 * Base matrix that key poses are multiplied by. It is transformC or transformB when the node
	 * has flag 0x4000000 and null otherwise; bindTrack sets it to identity for its dry run.
	 */
	private Matrix4 transform;
	/**
	 * While true, playTrack only queues requests. stepChain lifts it around applyFlags.
	 */
	private Boolean suppressed = false;
	/**
	 * While true, loop-back (512) and jump (1024) keys do nothing. It is only read here.
	 */
	private Boolean looping = false;
	/**
	 * Set by a jump key; stepChain then restarts its track loop from track 0.
	 */
	private Boolean hitStop = false;
	/**
	 * applyTransform does nothing while this is false; bindTrack clears it for its dry run.
	 */
	private Boolean active = true;
	/**
	 * Event chunk of the action being stepped. resetChain rewinds it when a root track loops.
	 */
	private EventChunk chain;
	/**
	 * Time step in seconds for the current advance. advanceTrack replaces it with speed-scaled
	 * time and puts the caller's value back at the end.
	 */
	private float elapsed = 0.0F;
	/**
	 * Difference between elapsed and the time still left when the latest key was read. playTrack
	 * queues it as the node's weight.
	 */
	private float delta = 0.0F;
	/**
	 * Time spent inside the last key stepSegment visited.
	 */
	private float offset = 0.0F;
	/**
	 * Node translation when advanceTrack starts. applyExitMotion places a drifting node relative
	 * to it.
	 */
	private Vector3 origin = new Vector3(0.0F, 0.0F, 0.0F);
	private boolean paused = false;

	public MotionPlayer() {}

	public final void setPaused(boolean paused) {
		this.paused = paused;
	}

	/**
	 * Sets the step, in seconds, that the next updateTrack passes to advanceTrack.
	 */
	public final void setElapsed(float elapsed) {
		this.elapsed = elapsed;
	}

	/**
	 * Returns true if a track ahead of segment in the sequence drives the same node and starts
	 * with a key flagged 4. The other parameters are unused.
	 */
	private boolean hasBlockingSegment(EventTrack segment, SceneObject motionTarget, SceneObject lastObject, SpectrumDecoder outSequence) {
		// Tracks are scanned in list order, so only tracks before segment can match; reaching
		// segment itself ends the scan with false.
		for (int i = 0; i < sequence.getFlags().size(); i++) {
			EventTrack trb = (EventTrack) sequence.getFlags().get(i);
			if (trb == segment) {
				return false;
			}
			// A track without its own target counts as driving the root, so it matches only while
			// currentNode is the root.
			if (trb.getGao() == null || trb.getGao().getDecoder() == null) {
				if (currentNode != rootNode) {
					continue;
				}
			} else {
				if (trb.getGao().getDecoder() != currentNode) {
					continue;
				}
			}
			// Only bit 4 of the first key decides a match, and a track with no keys is passed
			// over.
			if (trb.getElements().size() <= 0 || (((TrackHeader) trb.getElements().get(0)).getFlags() & 4) == 0) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes the translation of key0, interpolated toward the following key, into the matrix of
	 * the node the current track drives. It works from currentSegment and currentPosition: a bone
	 * track writes the bone's matrix, and any other track writes the current node's.
	 */
	private void applyKeyMotion(TrackHeader key0) {
		Matrix4 relative = new Matrix4();
		Matrix4 inverse = new Matrix4();
		Vector3 pos0 = new Vector3();
		Vector3 pos1 = new Vector3();
		// The following key wraps to index 0 after the last one, with frameNum taken as the key
		// count. Example: with 4 keys, index 3 is followed by index 0.
		int nextIndex = currentPosition.getFrameIndex() + 1;
		if (nextIndex == currentSegment.getFrameNum().intValue()) {
			nextIndex = 0;
		}
		TrackHeader key1 = (TrackHeader) currentSegment.getElements().get(nextIndex);
		// Time already spent in key0, in seconds.
		float dt = currentPosition.getTime();
		// Bone id -1 means the track drives the node itself, not one of its bones.
		boolean boneBound = !currentSegment.getBoneId().equals(Short.valueOf((short) -1));
		SceneObject node1;
		if (boneBound) {
			// Bones come as a list of maps. The first entry of the map at the bone id holds the
			// bone node.
			ArrayList bones = ModelUtil.getChildEntries(currentNode);
			if (currentSegment.getBoneId().shortValue() >= bones.size()) {
				return;
			}
			TrackEntry entry = (TrackEntry) ((TreeMap) bones.get(currentSegment.getBoneId().shortValue())).firstEntry().getValue();
			node1 = (SceneObject) entry.getDecoder();
			// A bone with the sign bit of its state flags set is left untouched.
			if ((node1.getStateFlags() & 0x80000000) != 0) {
				return;
			}
			// A bone is also skipped when the node's counterD has bit 8 and the bone's normals
			// have bit 0x20.
			if ((currentNode.getCounterD() & 8) != 0 && (node1.getNormals() & 0x20) != 0) {
				return;
			}
			// Normals bit 0x200 blocks translation only. applySegmentKeys checks bit 0x400 for
			// rotation instead.
			if (node1.getNormals() != null && (node1.getNormals() & 0x200) != 0) {
				return;
			}
		} else {
			node1 = currentNode;
		}
		Matrix4 names_matrix = null;
		boolean inherited = false;
		// A node with flag 0x400000 uses transformD and is attached to the parent found through
		// refA; inherited records whether that parent is the current node.
		if ((node1.getFlags2() & 0x400000) != 0) {
			names_matrix = node1.getTransformD();
			SceneObject parent_node = node1 != null ? (SceneObject) node1.getRefA().getDecoder() : null;
			inherited = parent_node == currentNode;
		} else {
			names_matrix = node1.getTransformA();
		}
		Vector3 vec = key0.getCase1Vec();
		if (key0.getFrameLen() > 0) {
			Vector3 approach_vec = key1.getCase1Vec();
			// Fraction of key0 already spent, with the frame count divided by 60 to get seconds.
			// Example: for a 30-frame key at dt 0.25 the fraction is 0.5, giving the midpoint of
			// the two keys' vectors.
			float curr_key_time = dt / (key0.getFrameLen() / 60.0F);
			float next_key_time = 1.0F - curr_key_time;
			pos1.setX(vec.getX() * next_key_time);
			pos1.setY(vec.getY() * next_key_time);
			pos1.setZ(vec.getZ() * next_key_time);
			pos0.setX(approach_vec.getX() * curr_key_time);
			pos0.setY(approach_vec.getY() * curr_key_time);
			pos0.setZ(approach_vec.getZ() * curr_key_time);
			Vector3.add(pos1, pos1, pos0);
		} else {
			// A zero-length key holds its own vector, with no interpolation.
			pos1.setX(vec.getX());
			pos1.setY(vec.getY());
			pos1.setZ(vec.getZ());
		}
		if (boneBound) {
			// When the bone's parent is the current node, the position is carried through
			// transform composed with the inverse of the node's own matrix, so it lands in the
			// parent's space.
			if (inherited && transform != null) {
				if ((currentNode.getFlags2() & 0x400000) != 0) {
					Matrix4.invertInto(inverse, currentNode.getTransformD());
				} else {
					Matrix4.invertInto(inverse, currentNode.getTransformA());
				}
				Matrix4.compose(relative, transform, inverse);
				Vector3.transform(pos1, relative, pos1);
			}
			// Translation writes set matrix flag 2 and rotation writes set flag 4, across all the
			// pose code in this class.
			names_matrix.getTranslation().setX(pos1.getX());
			names_matrix.getTranslation().setY(pos1.getY());
			names_matrix.getTranslation().setZ(pos1.getZ());
			names_matrix.setFlags(names_matrix.getFlags() | 2);
		} else {
			// A track without a bone always carries the position through transform.
			Vector3.transform(pos1, transform, pos1);
			names_matrix.getTranslation().setX(pos1.getX());
			names_matrix.getTranslation().setY(pos1.getY());
			names_matrix.getTranslation().setZ(pos1.getZ());
			names_matrix.setFlags(names_matrix.getFlags() | 2);
		}
	}

	/**
	 * Rotation counterpart of applyKeyMotion. It slerps the rotation between keyframes[keyIndex]
	 * and the wrapped following key, and writes that rotation into the node's matrix with flag 4.
	 */
	private void applySegmentKeys(ArrayList keyframes, int keyIndex) {
		Matrix4 matrix0 = new Matrix4();
		Matrix4 matrix1 = new Matrix4();
		Matrix4 matrix2 = new Matrix4();
		int nextIndex = currentPosition.getFrameIndex() + 1;
		if (nextIndex == currentSegment.getFrameNum().intValue()) {
			nextIndex = 0;
		}
		float dt = currentPosition.getTime();
		boolean boneBound = !currentSegment.getBoneId().equals(Short.valueOf((short) -1));
		SceneObject node1;
		if (boneBound) {
			ArrayList bones = ModelUtil.getChildEntries(currentNode);
			if (currentSegment.getBoneId().shortValue() >= bones.size()) {
				return;
			}
			TrackEntry entry = (TrackEntry) ((TreeMap) bones.get(currentSegment.getBoneId().shortValue())).firstEntry().getValue();
			node1 = (SceneObject) entry.getDecoder();
			if ((node1.getStateFlags() & 0x80000000) != 0) {
				return;
			}
			if ((currentNode.getCounterD() & 8) != 0 && (node1.getNormals() & 0x20) != 0) {
				return;
			}
			// Rotation is blocked by normals bit 0x400, where applyKeyMotion checks 0x200 for
			// translation.
			if (node1.getNormals() != null && (node1.getNormals() & 0x400) != 0) {
				return;
			}
		} else {
			node1 = currentNode;
		}
		Matrix4 names_matrix = null;
		boolean inherited = false;
		if ((node1.getFlags2() & 0x400000) != 0) {
			names_matrix = node1.getTransformD();
			SceneObject parent_node = node1.getTransformD() != null ? (SceneObject) node1.getRefA().getDecoder() : null;
			inherited = parent_node.equals(currentNode);
		} else {
			names_matrix = node1.getTransformA();
		}
		TrackHeader key0 = (TrackHeader) keyframes.get(keyIndex);
		TrackHeader key1 = (TrackHeader) keyframes.get(nextIndex);
		Matrix4 update_matrix;
		// Within the key's length the two rotations are slerped by dt over that length. Once dt
		// reaches the length, the next key's rotation is used whole.
		if (key0.getFrameLen() > 0) {
			if (key0.getFrameLen() / 60.0F > dt) {
				// Each key's compressed quaternion is used when present, and the uncompressed one
				// otherwise.
				update_matrix = Quaternion.slerp((Matrix4) null, key0.getCase0Quaternion() == null ? key0.getUncompQuaternion() : key0.getCase0Quaternion(), key1.getCase0Quaternion() == null ? key1.getUncompQuaternion() : key1.getCase0Quaternion(), dt / (key0.getFrameLen() / 60.0F), true);
			} else {
				update_matrix = Quaternion.toMatrix((Matrix4) null, key1.getCase0Quaternion() == null ? key1.getUncompQuaternion() : key1.getCase0Quaternion());
				update_matrix.setFlags(update_matrix.getFlags() | 4);
			}
		} else {
			// A zero-length key uses its own rotation.
			update_matrix = Quaternion.toMatrix((Matrix4) null, key0.getCase0Quaternion() == null ? key0.getUncompQuaternion() : key0.getCase0Quaternion());
			update_matrix.setFlags(update_matrix.getFlags() | 4);
		}
		if (boneBound) {
			// The rotation is composed with the node-relative matrix for bones under the current
			// node, copied as is for other bones, and composed with transform for tracks without a
			// bone.
			if (inherited && transform != null) {
				if ((currentNode.getFlags2() & 0x400000) != 0) {
					Matrix4.invertInto(matrix1, currentNode.getTransformD());
				} else {
					Matrix4.invertInto(matrix1, currentNode.getTransformA());
				}
				Matrix4.compose(matrix0, transform, matrix1);
				Matrix4.multiplyFast(matrix2, update_matrix, matrix0, true);
			} else {
				matrix2.copyAffineFrom(update_matrix);
			}
			names_matrix.copyAffineFrom(matrix2);
		} else {
			Matrix4.multiplyFast(matrix2, update_matrix, transform, true);
			names_matrix.copyAffineFrom(matrix2);
		}
		names_matrix.setFlags(names_matrix.getFlags() | 4);
	}

	/**
	 * Writes the rotation of one key into outMatrix. When useNextKey is set, the following key
	 * (frameIndex + 1) is used. Mirror flag 0x20 negates quaternion Y and Z.
	 */
	private static void applyKeyPair(Matrix4 outMatrix, ArrayList frameData, int frameIndex, boolean useNextKey) {
		Quaternion quat = new Quaternion();
		TrackHeader track = (TrackHeader) frameData.get(frameIndex);
		// Only type bits 4 (stored matrix) and 0x10 (stored quaternion) matter. A key with neither
		// leaves outMatrix as it was.
		int flags = track.getTypeFlags() & 0x14;
		if (flags == 0) {
			return;
		}
		// The matrix form wins when both bits are set.
		if ((flags & 0x4) != 0) {
			// useNextKey reads frameIndex + 1 with no wrap-around.
			TrackHeader source = useNextKey ? (TrackHeader) frameData.get(frameIndex + 1) : (TrackHeader) frameData.get(frameIndex);
			outMatrix.set(source.getCase0Matrix());
			// The mirror flag comes from the key at frameIndex even when the next key supplies the
			// matrix.
			if ((((TrackHeader) frameData.get(frameIndex)).getFlags() & 0x20) != 0) {
				Matrix4.toQuaternion(quat, outMatrix);
				quat.setY(-quat.getY());
				quat.setZ(-quat.getZ());
				Quaternion.toMatrix(outMatrix, quat);
			}
			return;
		}
		if ((flags & 0x10) != 0) {
			Quaternion source;
			if (useNextKey) {
				TrackHeader next = (TrackHeader) frameData.get(frameIndex + 1);
				source = next.getCase0Quaternion() == null ? next.getUncompQuaternion() : next.getCase0Quaternion();
			} else {
				source = track.getCase0Quaternion() == null ? track.getUncompQuaternion() : track.getCase0Quaternion();
			}
			// The stored quaternion is negated in place, converted, and then negated back, so the
			// key ends as it began.
			if ((track.getFlags() & 0x20) != 0) {
				source.setY(-source.getY());
				source.setZ(-source.getZ());
			}
			Quaternion.toMatrix(outMatrix, source);
			if ((track.getFlags() & 0x20) != 0) {
				source.setY(-source.getY());
				source.setZ(-source.getZ());
			}
			// Only the quaternion path orthonormalizes its result.
			Matrix4.orthonormalize(outMatrix);
		}
	}

	/**
	 * Rewinds every active track (state flag bit 1) to key 0, time 0, and clears the entered bit so
	 * that key 0's actions fire again.
	 */
	private static void resetChain(EventChunk chunk) {
		if (chunk == null || chunk.getAnimation() == null || chunk.getAnimation().getFlags() == null || chunk.getKeys() == null) {
			return;
		}
		CountedList flags = chunk.getAnimation().getFlags();
		ArrayList keys = chunk.getKeys();
		// The loop runs over the track list's size and reads keys by the same index, pairing one
		// cursor with each track.
		for (int i = 0; i < flags.size(); i++) {
			Keyframe kf = (Keyframe) keys.get(i);
			if ((kf.getStateFlags() & 1) == 0) {
				continue;
			}
			kf.setStateFlags((short) (kf.getStateFlags() & ~4));
			kf.setFrameIndex((short) 0);
			kf.setTime(0.0F);
		}
	}

	/**
	 * Runs when a key flagged 4 is first entered. It copies the current node's live matrix into
	 * transform or, when there is no transform, passes the matrix to SceneObject.addTransform. It
	 * does nothing while inactive or without a sequence or node.
	 */
	private void applyTransform() {
		if (!active || sequence == null || currentNode == null) {
			return;
		}
		Matrix4 matrix;
		if ((currentNode.getFlags2() & 0x400000) != 0) {
			matrix = currentNode.getTransformD();
		} else {
			matrix = currentNode.getTransformA();
		}
		if (transform != null) {
			transform.set(matrix);
		} else {
			SceneObject.addTransform(currentNode, matrix);
		}
	}

	/**
	 * Returns the time accumulated before the first key whose group (bits 0xf000) equals typeMask
	 * and which is not a loop (512) or jump (1024) key, with that key's index. The index is -1 when
	 * there is no match. Key lengths are in 60 Hz frames.
	 */
	private static ValueIndex findFirstKey(ArrayList keys, int typeMask) {
		float accum = 0.0F;
		for (int i = 0; i < keys.size(); i++) {
			TrackHeader key = (TrackHeader) keys.get(i);
			// Mode bits 0x7c0 hold the key kind. Keys of another group or of kind 512 or 1024 are
			// passed over, and each one passed adds its length. Example: passing keys of 30 and 60
			// frames gives 1.5 seconds.
			if ((key.getFlags() & 0xf000) != typeMask || (key.getFlags() & 0x7c0) == 512 || (key.getFlags() & 0x7c0) == 1024) {
				accum = key.getFrameLen() / 60.0F + accum;
				continue;
			}
			return new ValueIndex(accum, i);
		}
		return new ValueIndex(accum, -1);
	}

	/**
	 * Measures the first track of chunk. x is the playback position in seconds: the lengths of the
	 * keys before the first cursor plus that cursor's time. y is the length of all keys. Example:
	 * keys of 60, 30 and 90 frames with the cursor at index 1, time 0.2, give x 1.2 and y 3.0.
	 */
	private static Vector2 measureChain(EventChunk chunk, int index) {
		Vector2 pos = new Vector2(0.0F, 0.0F);
		if (chunk == null || chunk.getAnimation() == null || chunk.getAnimation().getFlags() == null || chunk.getAnimation().getFlags().size() <= 0) {
			return pos;
		}
		EventTrack trb = (EventTrack) chunk.getAnimation().getFlags().get(0);
		ArrayList elements = trb.getElements();
		if (elements == null) {
			return pos;
		}
		int frame;
		// The cursor's key index splits the keys: those before it add to x, then y continues from
		// x across the rest, so y covers every key.
		for (frame = 0; frame < ((Keyframe) chunk.getKeys().get(0)).getFrameIndex(); frame++) {
			pos.setX(((TrackHeader) elements.get(frame)).getFrameLen() / 60.0F + pos.getX());
		}
		pos.setY(pos.getX());
		for (/**/; frame < elements.size(); frame++) {
			TrackHeader timing = (TrackHeader) elements.get(frame);
			pos.setY(timing.getFrameLen() / 60.0F + pos.getY());
		}
		pos.setX(pos.getX() + ((Keyframe) chunk.getKeys().get(0)).getTime());
		return pos;
	}

	/**
	 * Places every track's cursor at seekTime seconds by walking its keys in whole 60 Hz frames.
	 * Each cursor is marked entered, so the key it lands on does not fire its one-shot actions
	 * again.
	 */
	private static void seekChain(EventChunk chain, float seekTime) {
		if (chain.getAnimation() == null) {
			return;
		}
		CountedList flags = chain.getAnimation().getFlags();
		// The whole-frame part drives the walk, and the fraction left over is added back into the
		// time. Example: 0.51 s gives 30 frames and a remainder of 0.01 s.
		int base_frames = (int) (seekTime * 60.0F);
		for (int event_i = 0; event_i < flags.size(); event_i++) {
			Keyframe kf = (Keyframe) chain.getKeys().get(event_i);
			int total_frames = base_frames;
			kf.setFrameIndex((short) 0);
			EventTrack trb = (EventTrack) flags.get(event_i);
			ArrayList elements = trb.getElements();
			for (int frame_i = 0; frame_i < elements.size(); frame_i++) {
				TrackHeader timing = (TrackHeader) elements.get(frame_i);
				// A frame count below the key's length lands inside that key. Example: with keys
				// of 20 and 40 frames, 30 frames land in key 1 at 10 frames, about 0.167 s plus
				// the remainder.
				if (total_frames < timing.getFrameLen()) {
					kf.setTime(total_frames / 60.0F + (seekTime - base_frames / 60.0F));
					kf.setStateFlags((short) (kf.getStateFlags() | 4));
					break;
				}
				total_frames -= timing.getFrameLen();
				kf.setTime(0.0F);
				kf.setStateFlags((short) (kf.getStateFlags() | 4));
				kf.setFrameIndex((short) (kf.getFrameIndex() + 1));
			}
			// A seek past the end leaves the index one past the last key, so it is pulled back to
			// the last key with time 0.
			if (kf.getFrameIndex() == trb.getElements().size()) {
				kf.setFrameIndex((short) (kf.getFrameIndex() - 1));
			}
		}
	}

	/**
	 * Advances one track's cursor animState by elapsed seconds, crossing keys as needed. It fires
	 * each key's one-shot action on first entry and handles each key by its kind in bits 0x7c0. It
	 * returns true with the leftover time when the track holds at its end, false with 0 once all
	 * time is spent, and false with previousOffset for a jump.
	 */
	private BoolFloatPair stepSegment(EventTrack motionTarget, Keyframe animState, boolean outHitStop, float previousOffset) {
		if (motionTarget == null || motionTarget.getElements() == null) {
			return new BoolFloatPair(false, previousOffset);
		}
		if ((motionTarget.getFlags() & 8) != 0) {
			animState.setWeight(-1.0F);
		}
		// A cursor parked at the very end of a looping track (flag 2) is rewound before stepping.
		// A root track rewinds the whole chain; a bone track rewinds only its own cursor.
		if (elapsed != 0.0F && animState.getFrameIndex() == motionTarget.getElements().size() - 1) {
			float length = ((TrackHeader) motionTarget.getElements().get(animState.getFrameIndex())).getFrameLen();
			if (length / 60.0F == animState.getTime() && (motionTarget.getFlags() & 2) != 0) {
				if (motionTarget.getBoneId().equals((short) -1)) {
					resetChain(chain);
				} else {
					animState.setFrameIndex((short) 0);
					animState.setStateFlags((short) (animState.getStateFlags() & ~4));
				}
			}
		}
		// base holds the time still to spend, and each pass of the loop spends what fits in the
		// current key.
		float base = elapsed;
		for (;;) {
			TrackHeader key = (TrackHeader) motionTarget.getElements().get(animState.getFrameIndex());
			currentKey = key;
			delta = elapsed - base;
			// When the rest fits, all of it is spent and base becomes 0. Otherwise the key is
			// filled to its end and base keeps the overflow. Example: a 30-frame key at 0.4 s with
			// base 0.25 fills to 0.5, giving offset 0.1 and base 0.15.
			if (key.getFrameLen() / 60.0F >= base + animState.getTime()) {
				offset = base;
				animState.setTime(base + animState.getTime());
				base = 0.0F;
			} else {
				offset = key.getFrameLen() / 60.0F - animState.getTime();
				base -= offset;
				animState.setTime(key.getFrameLen() / 60.0F);
			}
			// State flag bit 4 marks the key as already entered. Because of it the key's one-shot
			// actions, such as applyTransform, fire only once per visit.
			if ((key.getFlags() & 4) != 0 && (animState.getStateFlags() & 4) == 0) {
				// The entry action is skipped when the sequence has flag 1 or the step is
				// negative.
				if ((sequence.getSequenceFlags() & 1) == 0) {
					if (elapsed >= 0.0F) {
						applyTransform();
					}
				}
			}
			// With key flag 1 the kind handling runs only on the first visit; without it, the
			// handling runs on every pass.
			if ((key.getFlags() & 1) == 0 || (animState.getStateFlags() & 4) == 0) {
				switch (key.getFlags() & 0x7c0) {
				case 64:
					if (!looping) {
					}
					break;
				// Positional key: computes the driven node's translation (type bits 3) and
				// rotation (type bits 0x14) at this point in the key and writes them to its
				// matrix.
				case 128: {
					// While base is non-zero, meaning the key was passed through, only the track's
					// last key is posed.
					if (base != 0.0F && animState.getFrameIndex() != motionTarget.getElements().size() - 1) {
						break;
					}
					ArrayList keyList = motionTarget.getElements();
					short keyIndex = animState.getFrameIndex();
					Matrix4 rotRelative = new Matrix4();
					Matrix4 rotInverse = new Matrix4();
					Matrix4 rotResult = new Matrix4();
					Matrix4 rotKey = new Matrix4();
					Matrix4 posRelative = new Matrix4();
					Matrix4 posInverse = new Matrix4();
					Vector3 quadEnd = new Vector3();
					Vector3 quadMid = new Vector3();
					Vector3 cubicEnd = new Vector3();
					Vector3 cubicCtrl2 = new Vector3();
					Vector3 cubicCtrl1 = new Vector3();
					Vector3 linearEnd = new Vector3();
					Vector3 position = new Vector3();
					Vector3 mirroredEnd = new Vector3();
					Vector3 start = new Vector3();
					TrackHeader key0 = (TrackHeader) currentSegment.getElements().get(keyIndex);
					short typeFlags = key0.getTypeFlags();
					// Type flags of -1 mark a key with no pose data.
					if (typeFlags != -1) {
						boolean boneBound = !currentSegment.getBoneId().equals(Short.valueOf((short) -1));
						SceneObject target;
						if (boneBound) {
							ArrayList bones = ModelUtil.getChildEntries(currentNode);
							if (bones == null) {
								break;
							}
							if (currentSegment.getBoneId().shortValue() >= bones.size()) {
								break;
							}
							target = (SceneObject) ((TrackEntry) ((TreeMap) bones.get(currentSegment.getBoneId().shortValue())).firstEntry().getValue()).getDecoder();
							// Unless suppressed, the state sign bit makes the bone skip the pose;
							// applyKeyMotion skips it in every case.
							if (!suppressed && (target.getStateFlags() & 0x80000000) != 0) {
								break;
							}
						} else {
							target = currentNode;
						}
						boolean attached = (target.getFlags2() & 0x400000) != 0;
						// Type bit 0x20 asks for the bone to be moved under the current node.
						boolean reparent = (typeFlags & 0x20) != 0;
						Matrix4 targetMatrix;
						boolean inherited;
						if (attached) {
							targetMatrix = target.getTransformD();
							SceneObject parentNode;
							if (target != null && targetMatrix != null) {
								parentNode = (SceneObject) target.getRefA().getDecoder();
							} else {
								parentNode = null;
							}
							inherited = currentNode == parentNode;
						} else {
							targetMatrix = target.getTransformA();
							inherited = false;
						}
						if (targetMatrix != null) {
							// The next key wraps to index 0 past frameNum, as in applyKeyMotion.
							int nextIndex = currentPosition.getFrameIndex() + 1;
							if (nextIndex == currentSegment.getFrameNum().intValue()) {
								nextIndex = 0;
							}
							TrackHeader key1 = (TrackHeader) currentSegment.getElements().get(nextIndex);
							short nextTypeFlags;
							// A next key of another non-zero kind, or a positional one with no
							// pose data, ends the handling. A plain key (kind 0) has no pose bits,
							// so the position holds at the start vector.
							if ((key1.getFlags() & 0x7c0) != 0) {
								if ((key1.getFlags() & 0x7c0) != 128 || (nextTypeFlags = key1.getTypeFlags()) == -1) {
									break;
								}
							} else {
								nextTypeFlags = 0;
							}
							float keyTime;
							if ((typeFlags & 8) != 0) {
								// Time is remapped through a piecewise speed curve of (start, rate) pairs stored as float bits.
								float time = currentPosition.getTime();
								ArrayList curve = key0.getTimedList();
								int c = 0;
								float travelled = 0.0F;
								// The curve holds (start, rate) pairs as raw float bits, with a
								// start value at every even slot. The loop adds start-to-start
								// span times rate for each whole segment already passed.
								for (; c < curve.size() - 2 && Float.intBitsToFloat((Integer) curve.get(c + 2)) <= time; c += 2) {
									travelled = (Float.intBitsToFloat((Integer) curve.get(c + 2)) - Float.intBitsToFloat((Integer) curve.get(c))) * Float.intBitsToFloat((Integer) curve.get(c + 1)) + travelled;
								}
								// Example: pairs (0, 2) and (0.5, 1) at time 0.75 give 0.5 × 2 =
								// 1.0 travelled, plus 0.25 × 1, so keyTime is 1.25.
								keyTime = (time - Float.intBitsToFloat((Integer) curve.get(c))) * Float.intBitsToFloat((Integer) curve.get(c + 1)) + travelled;
							} else {
								keyTime = currentPosition.getTime();
							}
							// Only bone tracks of attached bones are moved. A bone under another
							// parent gets a refA pointing at the current node and takes that
							// node's track id as its model id, and then the bone is refreshed.
							if (boneBound && attached && reparent) {
								SceneObject parent = (SceneObject) target.getRefA().getDecoder();
								if (parent != currentNode) {
									SceneObject newParent;
									if (reparent) {
										newParent = currentNode;
									} else {
										newParent = null;
									}
									if (newParent != null) {
										TrackEntry ref = new TrackEntry(newParent.getTrackId().intValue(), SceneObject.class, Boolean.FALSE);
										ref.setDecoder(newParent);
										target.setRefA(ref);
										target.setModelId(newParent.getTrackId());
									}
									ModelUtil.refreshBone(target);
								}
							}
							// Type bits 3 select the translation curve: 2 quadratic, 3 cubic
							// Bézier, any other value linear. The curve runs from this key's case1
							// vector through its case2 and case3 controls to the end vector.
							if ((typeFlags & 3) != 0) {
								start.setX(key0.getCase1Vec().getX());
								start.setY(key0.getCase1Vec().getY());
								start.setZ(key0.getCase1Vec().getZ());
								// Flag 0x20 on a key mirrors its vector by negating X; mirrored
								// rotations negate quaternion Y and Z instead.
								if ((((TrackHeader) currentSegment.getElements().get(keyIndex)).getFlags() & 0x20) != 0) {
									start.setX(-key0.getCase1Vec().getX());
									start.setY(key0.getCase1Vec().getY());
									start.setZ(key0.getCase1Vec().getZ());
								}
								// Interpolation needs a positional next key, a non-zero length and
								// no 0x800 flag on the key; otherwise the start vector is held.
								if ((nextTypeFlags & 3) != 0 && key0.getFrameLen() != 0 && (key0.getFlags() & 0x800) == 0) {
									Vector3 end;
									// Type bit 0x40 takes the end from the key stored right after
									// this one, with no wrap-around, instead of the wrapped next
									// key.
									if ((typeFlags & 0x40) != 0) {
										end = ((TrackHeader) currentSegment.getElements().get(keyIndex + 1)).getCase1Vec();
									} else {
										end = key1.getCase1Vec();
									}
									if ((key1.getFlags() & 0x20) != 0) {
										mirroredEnd.setX(-end.getX());
										mirroredEnd.setY(end.getY());
										mirroredEnd.setZ(end.getZ());
										end = mirroredEnd;
									}
									// Past the key's length the end vector is used whole.
									if (key0.getFrameLen() / 60.0F > keyTime) {
										float t = keyTime / (key0.getFrameLen() / 60.0F);
										switch (typeFlags & 3) {
										// Quadratic Bernstein weights (1−t)², 2t(1−t) and t². At t
										// 0.5 they are 0.25, 0.5 and 0.25.
										case 2: {
											float w0 = (1.0F - t) * (1.0F - t);
											position.setX(start.getX() * w0);
											position.setY(start.getY() * w0);
											position.setZ(start.getZ() * w0);
											float w1 = (1.0F - t) * (t * 2.0F);
											quadMid.setX(key0.getCase2Vec().getX() * w1);
											quadMid.setY(key0.getCase2Vec().getY() * w1);
											quadMid.setZ(key0.getCase2Vec().getZ() * w1);
											Vector3.add(position, position, quadMid);
											float w2 = t * t;
											quadEnd.setX(end.getX() * w2);
											quadEnd.setY(end.getY() * w2);
											quadEnd.setZ(end.getZ() * w2);
											Vector3.add(position, position, quadEnd);
											break;
										}
										// Cubic Bernstein weights, which at t 0.5 are 0.125,
										// 0.375, 0.375 and 0.125.
										case 3: {
											float w0 = (1.0F - t) * ((1.0F - t) * (1.0F - t));
											position.setX(start.getX() * w0);
											position.setY(start.getY() * w0);
											position.setZ(start.getZ() * w0);
											float w1 = (1.0F - t) * ((1.0F - t) * (3.0F * t));
											cubicCtrl1.setX(key0.getCase2Vec().getX() * w1);
											cubicCtrl1.setY(key0.getCase2Vec().getY() * w1);
											cubicCtrl1.setZ(key0.getCase2Vec().getZ() * w1);
											Vector3.add(position, position, cubicCtrl1);
											float w2 = (1.0F - t) * (3.0F * t * t);
											cubicCtrl2.setX(w2 * key0.getCase3Vec().getX());
											cubicCtrl2.setY(key0.getCase3Vec().getY() * w2);
											cubicCtrl2.setZ(key0.getCase3Vec().getZ() * w2);
											Vector3.add(position, position, cubicCtrl2);
											float w3 = t * t * t;
											cubicEnd.setX(end.getX() * w3);
											cubicEnd.setY(end.getY() * w3);
											cubicEnd.setZ(end.getZ() * w3);
											Vector3.add(position, position, cubicEnd);
											break;
										}
										// Linear blend: at t 0.25 the result is 0.75 of start plus
										// 0.25 of end.
										default: {
											float w0 = 1.0F - t;
											position.setX(start.getX() * w0);
											position.setY(start.getY() * w0);
											position.setZ(start.getZ() * w0);
											linearEnd.setX(end.getX() * t);
											linearEnd.setY(end.getY() * t);
											linearEnd.setZ(end.getZ() * t);
											Vector3.add(position, position, linearEnd);
											break;
										}
										}
									} else {
										position.setX(end.getX());
										position.setY(end.getY());
										position.setZ(end.getZ());
									}
								} else {
									position.setX(start.getX());
									position.setY(start.getY());
									position.setZ(start.getZ());
								}
								if (boneBound) {
									// Bone normals bit 0x200 ends the case before any write, which
									// also skips the rotation below.
									if (target.getNormals() != null && (target.getNormals() & 0x200) != 0) {
										break;
									}
									if (inherited && transform != null) {
										Matrix4 parentMatrix;
										if ((currentNode.getFlags2() & 0x400000) != 0) {
											parentMatrix = currentNode.getTransformD();
										} else {
											parentMatrix = currentNode.getTransformA();
										}
										Matrix4.invertInto(posInverse, parentMatrix);
										Matrix4.compose(posRelative, transform, posInverse);
										Vector3.transform(position, posRelative, position);
									}
								} else if (transform != null && hasBlockingSegment(currentSegment, null, null, null)) {
									Vector3.transform(position, transform, position);
								}
								targetMatrix.getTranslation().setX(position.getX());
								targetMatrix.getTranslation().setY(position.getY());
								targetMatrix.getTranslation().setZ(position.getZ());
								targetMatrix.setFlags(targetMatrix.getFlags() | 2);
							}
							// Type bits 0x14 select rotation. The start and target of the rotation
							// blend may each be a stored matrix (bit 4) or a quaternion (bit
							// 0x10).
							if ((typeFlags & 0x14) != 0) {
								TrackHeader cur = (TrackHeader) keyList.get(keyIndex);
								TrackHeader next = (TrackHeader) keyList.get(nextIndex);
								short curTypes = cur.getTypeFlags();
								short nextTypes = next.getTypeFlags();
								Quaternion mirrorFrom = new Quaternion();
								Quaternion mirrorTo = new Quaternion();
								Quaternion fromRot = new Quaternion();
								Quaternion toRot = new Quaternion();
								if (curTypes != -1 && (curTypes & 0x14) != 0) {
									if (cur.getFrameLen() != 0 && nextTypes != -1 && (nextTypes & 0x14) != 0 && (cur.getFlags() & 0x800) == 0) {
										// Within the key the two rotations are slerped by keyTime
										// over the length. Past it, the target key's rotation is
										// taken whole through applyKeyPair.
										if (cur.getFrameLen() / 60.0F > keyTime) {
											if ((curTypes & 4) != 0) {
												Matrix4.toQuaternion(fromRot, cur.getCase0Matrix());
											} else {
												fromRot = cur.getCase0Quaternion() == null ? cur.getUncompQuaternion() : cur.getCase0Quaternion();
											}
											// Mirrored rotations are copied into separate
											// quaternions, so the stored key data is left
											// unchanged.
											if ((cur.getFlags() & 0x20) != 0) {
												mirrorFrom.setX(fromRot.getX());
												mirrorFrom.setY(-fromRot.getY());
												mirrorFrom.setZ(-fromRot.getZ());
												mirrorFrom.setW(fromRot.getW());
												fromRot = mirrorFrom;
											}
											if ((curTypes & 0x40) != 0) {
												TrackHeader following = (TrackHeader) keyList.get(keyIndex + 1);
												// With type bit 0x40, the current key's type bits,
												// not the following key's own, decide whether that
												// key is read as a matrix or a quaternion.
												if ((curTypes & 4) != 0) {
													Matrix4.toQuaternion(toRot, following.getCase0Matrix());
												} else {
													toRot = following.getCase0Quaternion() == null ? following.getUncompQuaternion() : following.getCase0Quaternion();
												}
											} else if ((nextTypes & 4) != 0) {
												Matrix4.toQuaternion(toRot, next.getCase0Matrix());
											} else {
												toRot = next.getCase0Quaternion() == null ? next.getUncompQuaternion() : next.getCase0Quaternion();
											}
											if ((next.getFlags() & 0x20) != 0) {
												mirrorTo.setX(toRot.getX());
												mirrorTo.setY(-toRot.getY());
												mirrorTo.setZ(-toRot.getZ());
												mirrorTo.setW(toRot.getW());
												toRot = mirrorTo;
											}
											Quaternion.slerp(rotKey, fromRot, toRot, keyTime / (cur.getFrameLen() / 60.0F), true);
										} else if ((curTypes & 0x40) != 0) {
											applyKeyPair(rotKey, keyList, keyIndex, true);
										} else {
											applyKeyPair(rotKey, keyList, nextIndex, false);
										}
									} else {
										applyKeyPair(rotKey, keyList, keyIndex, false);
									}
								}
								if (boneBound) {
									// Rotation is blocked by bone normals bit 0x400.
									if (target.getNormals() != null && (target.getNormals() & 0x400) != 0) {
										break;
									}
									if (inherited && transform != null) {
										Matrix4 parentMatrix;
										if ((currentNode.getFlags2() & 0x400000) != 0) {
											parentMatrix = currentNode.getTransformD();
										} else {
											parentMatrix = currentNode.getTransformA();
										}
										Matrix4.invertInto(rotInverse, parentMatrix);
										Matrix4.compose(rotRelative, transform, rotInverse);
										Matrix4.multiplyFast(rotResult, rotKey, rotRelative, true);
									} else {
										rotResult.copyAffineFrom(rotKey);
									}
								} else if (transform != null && hasBlockingSegment(currentSegment, null, null, null)) {
									Matrix4.multiplyFast(rotResult, rotKey, transform, true);
								} else {
									rotResult.copyAffineFrom(rotKey);
								}
								targetMatrix.copyAffineFrom(rotResult);
								targetMatrix.setFlags(targetMatrix.getFlags() | 4);
							}
						}
					}
					break;
				}
				// A loop-back key (512) jumps to the first key of the same group (bits 0xf000)
				// that is not itself a loop or jump key. findFirstKey returns index -1 when there
				// is no such key.
				case 512: {
					ValueIndex first;
					// Does nothing while looping is set. Otherwise the cursor is set to that key
					// at time 0, and the bookkeeping after the switch then runs on the new index.
					if (!looping && (first = findFirstKey(motionTarget.getElements(), key.getFlags() & 0xf000)).getIndex() != -1) {
						animState.setTime(0.0F);
						animState.setFrameIndex((short) first.getIndex());
					}
					break;
				}
				// Jump key: finds the group's first key like 512, but moves every track of the
				// root's main state to the time accumulated before that key, then ends the step
				// with hitStop set.
				case 1024: {
					ValueIndex first;
					if (!looping && (first = findFirstKey(motionTarget.getElements(), key.getFlags() & 0xf000)).getIndex() != -1) {
						float target = first.getValue();
						// Move every track of the root's current action to the same point in time.
						for (int trackIndex = 0; trackIndex < sequence.getFlags().size(); trackIndex++) {
							ArrayList elements = ((EventTrack) sequence.getFlags().get(trackIndex)).getElements();
							float left = target;
							int frame = 0;
							ValueIndex found;
							while (true) {
								// A track with too little length for the target ends on its last
								// key with that key's full length; a null key list gives index 0
								// and time 0.
								if (elements == null || frame >= elements.size()) {
									float lastTime;
									int lastIndex;
									if (elements != null) {
										lastTime = ((TrackHeader) elements.get(elements.size() - 1)).getFrameLen() / 60.0F;
										lastIndex = elements.size() - 1;
									} else {
										lastTime = 0.0F;
										lastIndex = 0;
									}
									found = new ValueIndex(lastTime, lastIndex);
									break;
								}
								float length;
								if (!((length = ((TrackHeader) elements.get(frame)).getFrameLen() / 60.0F) >= left)) {
									left -= ((TrackHeader) elements.get(frame)).getFrameLen() / 60.0F;
									frame++;
									continue;
								}
								float time;
								// When less than one 60 Hz frame remains in the key, the cursor
								// starts the next key instead. Example: a 30-frame key with 0.49 s
								// to go into it leaves 0.01 s, so the index moves up by one at
								// time 0.
								if (length - left >= 0.016666668F) {
									time = left;
								} else {
									time = 0.0F;
									frame++;
								}
								found = new ValueIndex(time, frame);
								break;
							}
							// The cursor is moved with its entered bit cleared, so the landing key
							// fires its actions. A missing root, state or cursor list, or too few
							// cursors, stops the scan over tracks.
							if (found.getIndex() != -1) {
								if (rootNode == null) {
									break;
								}
								if (rootNode.getNameA() == null) {
									break;
								}
								if (rootNode.getNameA().getEvents().getKeys() == null) {
									break;
								}
								if (rootNode.getNameA().getEvents().getKeys().size() <= trackIndex) {
									break;
								}
								Keyframe keyframe = (Keyframe) rootNode.getNameA().getEvents().getKeys().get(trackIndex);
								keyframe.setStateFlags((short) (keyframe.getStateFlags() & ~4));
								keyframe.setFrameIndex((short) found.getIndex());
								keyframe.setTime(found.getValue());
							}
						}
						// stepChain restarts its track loop when it sees hitStop.
						hitStop = true;
						return new BoolFloatPair(false, previousOffset);
					}
					break;
				}
				default:
					break;
				}
			}
			// Marking the key entered here stops its entry action and its flag-1 kind handling
			// from repeating while the cursor stays on it.
			animState.setStateFlags((short) (animState.getStateFlags() | 4));
			// All time is spent, so the cursor rests inside this key.
			if (base == 0.0F) {
				return new BoolFloatPair(false, base);
			}
			animState.setTime(0.0F);
			// Moving to the next key clears the entered bit, so that key's actions fire on the
			// next pass.
			if (animState.getFrameIndex() != motionTarget.getElements().size() - 1) {
				animState.setFrameIndex((short) (animState.getFrameIndex() + 1));
				animState.setStateFlags((short) (animState.getStateFlags() & ~4));
				continue;
			}
			// Track flag 2 means loop, flag 4 means hold on the last key, and a positional last
			// key on a root with flag 2 holds as well. If none of these apply, the loop goes on
			// and re-reads the last key; a last key of no length, which the loop would re-read
			// forever, keeps the time left instead.
			if ((motionTarget.getFlags() & 2) != 0) {
				animState.setFrameIndex((short) 0);
				animState.setStateFlags((short) (animState.getStateFlags() & ~4));
				if (currentNode == rootNode && (currentNode.getFlags2() & 2) != 0 && (key.getFlags() & 0x7c0) == 128) {
					animState.setTime(key.getFrameLen() / 60.0F);
					animState.setFrameIndex((short) (motionTarget.getElements().size() - 1));
					return new BoolFloatPair(true, base);
				}
				continue;
			}
			if ((motionTarget.getFlags() & 4) != 0) {
				animState.setTime(key.getFrameLen() / 60.0F);
				animState.setStateFlags((short) (animState.getStateFlags() & ~1));
				return new BoolFloatPair(true, base);
			}
			if (currentNode == rootNode && (currentNode.getFlags2() & 2) != 0 && (key.getFlags() & 0x7c0) == 128) {
				animState.setTime(key.getFrameLen() / 60.0F);
				animState.setFrameIndex((short) (motionTarget.getElements().size() - 1));
				return new BoolFloatPair(true, base);
			}
			if (key.getFrameLen() == 0) {
				return new BoolFloatPair(false, 0.0F);
			}
		}
	}

	/**
	 * Steps each track of chunk once, starting from the root. advanceTrack uses it when stepAll's
	 * conditions do not hold. It reports finished when any track finished, with track 0's leftover
	 * time or else 0. A null chunk, or one without animation, tracks or cursors, reports finished.
	 */
	private BoolFloatPair stepChain(EventChunk chunk, float dt) {
		int trackFlags = 0;
		boolean finished;
		if (chunk != null) {
			if (chunk.getAnimation() == null) {
				return new BoolFloatPair(true, dt);
			}
			CountedList tracks;
			if ((tracks = chunk.getAnimation().getFlags()).size() > 0) {
				ArrayList keys;
				if ((keys = chunk.getKeys()) != null) {
					boolean anyFinished = false;
					float result = 0.0F;
					currentNode = rootNode;
					// Track flags from updateTrackFlags apply only when not suppressed and the
					// root has an emitter.
					boolean checkFlags = !suppressed && currentNode.getEmitterRef() != null && currentNode.getEmitterRef().getDecoder() != null;
					if (checkFlags) {
						trackFlags = updateTrackFlags(currentNode);
					}
					// The track count comes from getExplicitSize, which bindTrack and the blend
					// path in advanceTrack set to 1 or 2 while they step.
					for (int i = 0; i < tracks.getExplicitSize().intValue(); i++) {
						// From the third track on, when the root is unlocked (state bit 4 set or
						// bit 2 clear), tracks whose first key is positional are skipped and the
						// current node's counterA is reset.
						if (checkFlags && i > 1 && ((currentNode.getStateFlags() & 4) != 0 || (currentNode.getStateFlags() & 2) == 0)) {
							EventTrack candidate = (EventTrack) tracks.get(i);
							if (candidate != null && candidate.getElements() != null && candidate.getElements().size() > 0 && (((TrackHeader) candidate.getElements().get(0)).getFlags() & 0x7c0) == 128) {
								if (currentNode.getNameA() != null) {
									currentNode.setCounterA(0);
								}
								continue;
							}
						}
						EventTrack track = (EventTrack) tracks.get(i);
						// Pinned tracks (flag 0x8000) on real bones (id not -1 or 0) whose first
						// key has translation bits are left out while trackFlags has bit 4.
						if ((track.getFlags() & 0x8000) == 0 || (trackFlags & 4) == 0 || track.getBoneId().equals((short) -1) || track.getBoneId().equals((short) 0) || (((TrackHeader) track.getElements().get(0)).getTypeFlags() & 3) == 0) {
							Matrix4 savedTransform = transform;
							Keyframe keyframe = (Keyframe) keys.get(i);
							// Only cursors that have bit 1 and lack bit 2 are stepped.
							if ((keyframe.getStateFlags() & 1) != 0 && (keyframe.getStateFlags() & 2) == 0) {
								currentSegment = track;
								currentPosition = keyframe;
								// A track with its own target drives that node, using transformC
								// or transformB as its base when the node has flag 0x4000000 and
								// null otherwise. Other tracks drive the root and keep the current
								// transform.
								if (currentSegment.getGao() != null && currentSegment.getGao().getDecoder() != null) {
									currentNode = (SceneObject) currentSegment.getGao().getDecoder();
									Matrix4 matrix = null;
									if ((currentNode.getFlags2() & 0x4000000) != 0) {
										matrix = (currentNode.getFlags2() & 0x10000) != 0 ? currentNode.getTransformC() : currentNode.getTransformB();
									}
									transform = matrix;
								} else {
									currentNode = rootNode;
								}
								hitStop = false;
								BoolFloatPair step = stepSegment(track, keyframe, true, dt);
								// The time returned by one track's step is passed on to the next
								// track's step.
								dt = step.getValue();
								if (step.getFlag()) {
									anyFinished = true;
									if (i == 0) {
										result = dt;
									}
								}
								if (hitStop) {
									// Setting i to -1 restarts the loop at track 0 after a jump
									// key has moved every cursor.
									i = -1;
								}
								// While suppressed, a node with flag 0x4000000 has its states
								// rebound through applyFlags, with suppression lifted for that
								// call only.
								if (suppressed && (currentNode.getFlags2() & 0x4000000) != 0) {
									suppressed = false;
									applyFlags(currentNode, 3);
									suppressed = true;
								}
							}
							// The base matrix is put back after each track, so the next track
							// starts from the caller's base.
							transform = savedTransform;
						}
					}
					dt = result;
					finished = anyFinished;
				} else {
					finished = true;
				}
			} else {
				finished = true;
			}
		} else {
			finished = true;
		}
		return new BoolFloatPair(finished, dt);
	}

	/**
	 * Steps tracks from the last one down toward index 1, stopping before index 0 or at the first
	 * pinned (0x8000) track it meets. Each track runs on its own node and base. The steps' results
	 * are dropped, and finished and result are returned as they came in.
	 */
	private BoolFloatPair stepBackward(SpectrumDecoder decoder, ArrayList keys, boolean finished, float dt, float result) {
		for (int i = decoder.getFlags().size() - 1; i != 0 && (((EventTrack) decoder.getFlags().get(i)).getFlags() & 0x8000) == 0; i--) {
			currentSegment = (EventTrack) decoder.getFlags().get(i);
			currentPosition = (Keyframe) keys.get(i);
			SceneObject node;
			if (currentSegment.getGao() != null && currentSegment.getGao().getDecoder() != null) {
				node = (SceneObject) currentSegment.getGao().getDecoder();
			} else {
				node = rootNode;
			}
			currentNode = node;
			Matrix4 matrix = null;
			if ((node.getFlags2() & 0x4000000) != 0) {
				matrix = (currentNode.getFlags2() & 0x10000) != 0 ? currentNode.getTransformC() : currentNode.getTransformB();
			}
			transform = matrix;
			stepSegment((EventTrack) decoder.getFlags().get(i), (Keyframe) keys.get(i), true, dt);
		}
		return new BoolFloatPair(finished, result);
	}

	/**
	 * Steps every track of chunk under the gates set by the root's updateTrackFlags. A pinned
	 * track without its own target is advanced inline here and posed directly through
	 * applySegmentKeys or applyKeyMotion; the others go through stepSegment. Returns track 0's
	 * finished flag and, when it finished, its leftover time.
	 */
	private BoolFloatPair stepAll(EventChunk chunk, float dt) {
		if (chunk == null) {
			return new BoolFloatPair(false, dt);
		}
		SpectrumDecoder decoder = chunk.getAnimation();
		ArrayList keys = chunk.getKeys();
		if (decoder != null && keys != null) {
			sequence = decoder;
			Matrix4 savedTransform = transform;
			currentNode = rootNode;
			ArrayList bones = ModelUtil.getChildEntries(rootNode);
			// The root counts as unlocked when state bit 4 is set or bit 2 is clear, as in
			// stepChain.
			boolean unlocked = (currentNode.getStateFlags() & 4) != 0 || (currentNode.getStateFlags() & 2) == 0;
			int trackFlags = updateTrackFlags(rootNode);
			float result = 0.0F;
			boolean finished = false;
			for (int i = 0; i < decoder.getFlags().getExplicitSize().intValue(); i++) {
				// Each track starts from the caller's base matrix.
				transform = savedTransform;
				currentSegment = (EventTrack) decoder.getFlags().get(i);
				currentPosition = (Keyframe) keys.get(i);
				if (currentSegment.getGao() != null && currentSegment.getGao().getDecoder() != null) {
					currentNode = (SceneObject) currentSegment.getGao().getDecoder();
					Matrix4 matrix = null;
					if ((currentNode.getFlags2() & 0x4000000) != 0) {
						matrix = (currentNode.getFlags2() & 0x10000) != 0 ? currentNode.getTransformC() : currentNode.getTransformB();
					}
					transform = matrix;
				} else {
					currentNode = rootNode;
				}
				boolean isRoot = currentSegment.getBoneId().equals((short) -1);
				if ((currentPosition.getStateFlags() & 1) == 0 || (currentPosition.getStateFlags() & 2) != 0) {
					continue;
				}
				boolean pinned = (currentSegment.getFlags() & 0x8000) != 0;
				if (pinned && (trackFlags & 4) != 0 && !currentSegment.getBoneId().equals((short) -1) && !currentSegment.getBoneId().equals((short) 0) && (((TrackHeader) currentSegment.getElements().get(0)).getTypeFlags() & 3) != 0) {
					continue;
				}
				// With trackFlags bit 0x80 on an unlocked root, or with bit 1, the first non-root
				// track hands the remaining work to stepBackward, whose result is returned at
				// once.
				if (unlocked && (trackFlags & 0x80) != 0 && !isRoot) {
					rootNode.setCounterA(0);
					return stepBackward(decoder, keys, finished, dt, result);
				}
				if ((trackFlags & 1) != 0 && !isRoot) {
					return stepBackward(decoder, keys, finished, dt, result);
				}
				// A pinned bone track whose bone has normals bit 0x20 is skipped while trackFlags
				// has bit 8.
				if (pinned && (trackFlags & 8) != 0) {
					short boneId = currentSegment.getBoneId();
					SceneObject bone;
					if (!isRoot && bones.size() > boneId && (bone = (SceneObject) ((TrackEntry) ((TreeMap) bones.get(boneId)).firstEntry().getValue()).getDecoder()) != null && bone.getNormals() != null && (bone.getNormals() & 0x20) != 0) {
						continue;
					}
				}
				BoolFloatPair step;
				if (pinned && !(currentSegment.getGao() != null && currentSegment.getGao().getDecoder() != null)) {
					// Root-driven track: advance it here and apply its keys directly.
					EventTrack segment = currentSegment;
					Keyframe position = currentPosition;
					// A cursor on the last key restarts before stepping: a root track rewinds the
					// whole chain, a bone track only its own cursor.
					if (position.getFrameIndex() == segment.getElements().size() - 1) {
						if (segment.getBoneId().equals((short) -1)) {
							resetChain(chain);
						} else {
							position.setStateFlags((short) (position.getStateFlags() & ~4));
							position.setFrameIndex((short) 0);
							position.setTime(0.0F);
						}
					}
					// left is this track's time to spend, taken from elapsed rather than from dt.
					float left = elapsed;
					while (true) {
						short frame = position.getFrameIndex();
						TrackHeader key = (TrackHeader) segment.getElements().get(frame);
						currentKey = key;
						float length = key.getFrameLen() / 60.0F;
						if ((key.getFlags() & 4) != 0 && (position.getStateFlags() & 4) == 0) {
							applyTransform();
						}
						// A total within 1e-5 s of the key's end counts as reaching it, so float
						// error cannot leave the cursor a hair short of the next key.
						if (length - 1e-05F >= left + position.getTime()) {
							position.setTime(left + position.getTime());
							// From the third track on, with trackFlags bits 2 and 0x10 both set,
							// the time advances but no pose is written.
							if (i > 1 && (trackFlags & 2) != 0 && (trackFlags & 0x10) != 0) {
								position.setStateFlags((short) (position.getStateFlags() | 4));
								step = new BoolFloatPair(false, dt);
								break;
							}
							// Keys with rotation bits (0x14) are posed by applySegmentKeys, and
							// all others by applyKeyMotion.
							if ((key.getTypeFlags() & 0x14) != 0) {
								applySegmentKeys(segment.getElements(), frame);
							} else {
								applyKeyMotion(key);
							}
							position.setStateFlags((short) (position.getStateFlags() | 4));
							step = new BoolFloatPair(false, dt);
							break;
						}
						float rest;
						// left drops by what remained of the key, and is clamped at 0.
						if ((rest = left - (length - position.getTime())) <= 0.0F) {
							left = 0.0F;
						} else {
							left = rest;
						}
						// At the last key the pose is written and the cursor parks there with time
						// 0 and its entered bit cleared. The track then reports finished with
						// whatever remains of left.
						if (position.getFrameIndex() == segment.getElements().size() - 1) {
							if ((key.getTypeFlags() & 0x14) != 0) {
								applySegmentKeys(segment.getElements(), frame);
							} else {
								applyKeyMotion(key);
							}
							position.setFrameIndex((short) (segment.getElements().size() - 1));
							position.setTime(0.0F);
							position.setStateFlags((short) (position.getStateFlags() & ~4));
							step = new BoolFloatPair(true, left);
							break;
						}
						position.setTime(0.0F);
						position.setFrameIndex((short) (position.getFrameIndex() + 1));
						position.setStateFlags((short) (position.getStateFlags() & ~4));
					}
				} else {
					step = stepSegment((EventTrack) decoder.getFlags().get(i), (Keyframe) keys.get(i), true, dt);
				}
				dt = step.getValue();
				// Only track 0 decides the finished flag and the leftover time returned.
				if (i == 0) {
					finished = step.getFlag();
				}
				if (i == 0 && step.getFlag()) {
					result = dt;
				}
			}
			return new BoolFloatPair(finished, result);
		}
		return new BoolFloatPair(false, dt);
	}

	/**
	 * Rebakes the base pose of state for motionTarget. It clears the node's translation and runs
	 * one zero-time step of the state's first one or two tracks with applyTransform turned off,
	 * then reads the resulting matrix and restores the node's matrix. Last, it stores the inverse
	 * of that pose composed with the original matrix as the base for later steps.
	 */
	private void bindTrack(SceneObject motionTarget, ActionState state) {
		Matrix4 restored = new Matrix4();
		Matrix4 current = new Matrix4();
		Matrix4 saved = new Matrix4();
		Matrix4 inverse = new Matrix4();
		if (motionTarget == null) {
			return;
		}
		if ((motionTarget.getFlags2() & 0x400000) != 0) {
			saved.set(motionTarget.getTransformD());
			restored = saved;
		} else {
			current.set(motionTarget.getTransformA());
			restored.set(motionTarget.getTransformA());
		}
		rootNode = motionTarget;
		chain = state.getEvents();
		sequence = chain.getAnimation();
		// An identity base lets the dry run pose the node in its own terms.
		transform = Matrix4.identity();
		suppressed = false;
		Matrix4 saved_curr_pos;
		if ((motionTarget.getFlags2() & 0x400000) != 0) {
			saved_curr_pos = motionTarget.getTransformD();
		} else {
			saved_curr_pos = motionTarget.getTransformA();
		}
		// Translation is cleared and matrix flag 8 dropped before the dry run.
		saved_curr_pos.setM03(0.0F);
		saved_curr_pos.setM13(0.0F);
		saved_curr_pos.setM23(0.0F);
		saved_curr_pos.setFlags(saved_curr_pos.getFlags() & ~8);
		if (sequence != null) {
			// Only track 0 is stepped, plus track 1 when it drives the root (bone id -1), so the
			// explicit size is 1 or 2. It is reset to null afterwards.
			sequence.getFlags().setExplicitSize(1 + (((EventTrack) sequence.getFlags().get(1)).getBoneId().equals(Short.valueOf((short) -1)) ? 1 : 0));
			// With elapsed 0, the step poses each cursor where it already is.
			float saved_elapsed = elapsed;
			elapsed = 0.0F;
			// With active false, entering a key does not touch transform during the dry run.
			active = false;
			stepChain(state.getEvents(), 0.0F);
			active = true;
			elapsed = saved_elapsed;
			sequence.getFlags().setExplicitSize(null);
		}
		if ((motionTarget.getFlags2() & 0x400000) != 0) {
			current.set(motionTarget.getTransformD());
			motionTarget.getTransformD().set(saved);
		} else {
			current.set(motionTarget.getTransformA());
			motionTarget.getTransformA().set(restored);
		}
		Matrix4.invertInto(inverse, current);
		// The main state's base goes to transformC or transformB according to the node's flags;
		// any other state keeps its base in its meta matrix.
		if (state == motionTarget.getNameA()) {
			if ((motionTarget.getFlags2() & 0x4000000) != 0) {
				if ((motionTarget.getFlags2() & 0x10000) != 0) {
					Matrix4.compose(motionTarget.getTransformC(), inverse, restored);
					return;
				}
				Matrix4.compose(motionTarget.getTransformB(), inverse, restored);
				return;
			}
			Matrix4.compose(null, inverse, restored);
			return;
		}
		Matrix4.compose(state.getMeta(), inverse, restored);
	}

	/**
	 * Applies only to a node with flags 2 and 0x4000000 and a main state. Flags bit 1 rebinds the
	 * main state, and bit 2 rebinds the outgoing state while a blend runs. Afterwards the context
	 * fields saved at the start are put back.
	 */
	private void applyFlags(SceneObject motionTarget, int flags) {
		if (motionTarget != null && (motionTarget.getFlags2() & 0x2) != 0 && (motionTarget.getFlags2() & 0x4000000) != 0 && motionTarget.getNameA() != null) {
			ActionState state = motionTarget.getNameA();
			EventTrack savedSegment = currentSegment;
			Keyframe savedPosition = currentPosition;
			Matrix4 savedTransform = transform;
			TrackHeader savedKey = currentKey;
			SpectrumDecoder savedSequence = sequence;
			SceneObject savedRoot = rootNode;
			boolean savedSuppressed = suppressed;
			EventChunk savedChain = chain;
			if ((flags & 0x1) != 0) {
				bindTrack(motionTarget, state);
			}
			if (hasLinkedTrack(motionTarget) && (flags & 0x2) != 0) {
				bindTrack(motionTarget, motionTarget.getNameB());
			}
			chain = savedChain;
			rootNode = savedRoot;
			sequence = savedSequence;
			currentSegment = savedSegment;
			transform = savedTransform;
			currentPosition = savedPosition;
			currentKey = savedKey;
			suppressed = savedSuppressed;
		}
	}

	/**
	 * Finds the transition play entry from action fromId, phase phase, to action toId: the first
	 * find entry whose target id equals toId selects the play entry at the same index. Returns
	 * null for fromId -1 or when any level along the way is missing.
	 */
	private static TransitionPlay lookupDescriptor(BasicRecord record, int fromId, int phase, int toId) {
		if (fromId == -1) {
			return null;
		}
		ArrayList entries;
		if ((entries = record.getPropertyLists()) != null && entries.size() > fromId && entries.get(fromId) != null && ((TrackEntry) entries.get(fromId)).getDecoder() != null) {
			ExtendedRecord actionRecord;
			if ((actionRecord = (ExtendedRecord) ((TrackEntry) entries.get(fromId)).getDecoder()).getActions() != null && actionRecord.getActions().size() > phase && actionRecord.getActions().get(phase) != null) {
				Action action;
				if ((action = (Action) actionRecord.getActions().get(phase)).hasTransition() && action.getTransition() != null && action.getTransition().getFindEntries() != null && action.getTransition().getPlayEntries() != null) {
					ArrayList transitionKeys = action.getTransition().getFindEntries();
					ArrayList targets = action.getTransition().getPlayEntries();
					for (int i = 0; i < transitionKeys.size(); i++) {
						Integer targetId;
						if (transitionKeys.get(i) != null && (targetId = ((TransitionKey) transitionKeys.get(i)).getTargetId()) != null && targetId.equals(toId) && targets.size() > i) {
							return (TransitionPlay) targets.get(i);
						}
					}
					return null;
				}
				return null;
			}
			return null;
		}
		return null;
	}

	/**
	 * Moves every track of the node's main state to the first track's current position and sets
	 * counterB to 1.
	 */
	private void rewindTrack(SceneObject motionTarget) {
		if (motionTarget != null && motionTarget.getNameA() != null) {
			Vector2 span = measureChain(motionTarget.getNameA().getEvents(), 0);
			seekChain(motionTarget.getNameA().getEvents(), span.getX());
			if (motionTarget.getCounterB() != 1) {
				motionTarget.setCounterB(1);
			}
		}
	}

	/**
	 * Returns the node's counterD as track flags, after setting its bit 4 when the normals have
	 * bit 0x80. The node is rewound when the masked counterD (bit 0x10 and bits above 0xff
	 * ignored) comes out lower than before.
	 */
	private int updateTrackFlags(SceneObject motionTarget) {
		char before = (char) (motionTarget.getCounterD() & 0xef);
		if (motionTarget.getNormals() != null && (motionTarget.getNormals() & 0x80) != 0) {
			motionTarget.setCounterD(motionTarget.getCounterD() | 4);
		}
		if (before > (char) (motionTarget.getCounterD() & 0xef)) {
			rewindTrack(motionTarget);
		}
		return motionTarget.getCounterD();
	}

	/**
	 * True while a cross-fade runs: node flag 2 plus counterB bit 2. playTrack sets that bit when
	 * it copies the old state into nameB, and advanceTrack clears it when the blend ends.
	 */
	private static boolean hasLinkedTrack(SceneObject node) {
		return (node.getFlags2() & 2) != 0 && (node.getCounterB() & 2) != 0;
	}

	/**
	 * Shifts the stored base frames by motionDelta so they follow the node; it needs node flag 2.
	 * Flags bit 1 shifts the main base (transformB or transformC). Bit 2, while a blend runs,
	 * shifts the outgoing state's meta translation and the main state's meta offset and
	 * translation.
	 */
	private void applyOffset(SceneObject motionTarget, Vector3 motionDelta, int flags) {
		if (motionTarget != null && (motionTarget.getFlags2() & 2) != 0) {
			if ((flags & 1) != 0 && (motionTarget.getFlags2() & 0x4000000) != 0) {
				Matrix4 matrix;
				if ((motionTarget.getFlags2() & 0x4000000) != 0) {
					if ((motionTarget.getFlags2() & 0x10000) == 0) {
						matrix = motionTarget.getTransformB();
					} else {
						matrix = motionTarget.getTransformC();
					}
				} else {
					matrix = null;
				}
				Vector3.addInPlace(matrix.getTranslation(), motionDelta);
			}
			if ((flags & 2) != 0 && hasLinkedTrack(motionTarget)) {
				Vector3.addInPlace(motionTarget.getNameB().getMeta().getTranslation(), motionDelta);
				Vector3 offsetVec = new Vector3(motionTarget.getNameA().getMeta().getOffsetX(), motionTarget.getNameA().getMeta().getOffsetY(), motionTarget.getNameA().getMeta().getOffsetZ());
				Vector3.addInPlace(offsetVec, motionDelta);
				motionTarget.getNameA().getMeta().setOffsetX(offsetVec.getX());
				motionTarget.getNameA().getMeta().setOffsetY(offsetVec.getY());
				motionTarget.getNameA().getMeta().setOffsetZ(offsetVec.getZ());
				Vector3.addInPlace(motionTarget.getNameA().getMeta().getTranslation(), motionDelta);
			}
		}
	}

	/**
	 * Computes the exit velocity of the outgoing action's root motion. It looks only at root
	 * tracks (bone id -1) at the front of the list, stopping at the first bone track. For the
	 * first root track whose last key is positional with translation bits, it takes the change
	 * from the key before it, scaled per second. In every other case velocity stays zero.
	 */
	private void computeExitVelocity(ActionState state, Vector3 velocity) {
		velocity.setX(0.0F);
		velocity.setY(0.0F);
		velocity.setZ(0.0F);
		SpectrumDecoder decoder = state.getEvents().getAnimation();
		sequence = decoder;
		CountedList tracks = decoder.getFlags();
		int trackIndex = 0;
		int visited = 0;
		if (state.getEvents().getAnimation().getFlags().size() > 0) {
			int size;
			do {
				visited++;
				currentSegment = (EventTrack) tracks.get(trackIndex);
				if (!((EventTrack) tracks.get(trackIndex)).getBoneId().equals((short) -1)) {
					break;
				}
				ArrayList elements = ((EventTrack) tracks.get(trackIndex)).getElements();
				int remaining = elements.size();
				TrackHeader last = (TrackHeader) elements.get(remaining - 1);
				if (elements.size() > 0) {
					// Search backwards for the last positional key.
					boolean notFound;
					while (true) {
						int type = last.getFlags() & 0x7c0;
						remaining--;
						if (type == 128) {
							notFound = false;
							break;
						}
						if (type == 0) {
							last = (TrackHeader) elements.get(remaining - 1);
							if (remaining != 0) {
								continue;
							}
						}
						notFound = true;
						break;
					}
					Short typeFlags = last.getTypeFlags();
					if (!notFound && (typeFlags.shortValue() & 3) != 0) {
						TrackHeader previous;
						Vector3 previousVec;
						// Velocity comes only from a last key that is itself positional, measured
						// against the key before it.
						if (remaining == elements.size() - 1 && (previousVec = (previous = (TrackHeader) elements.get(elements.indexOf(last) - 1)).getCase1Vec()) != null) {
							Vector3 lastVec = last.getCase1Vec();
							velocity.setX(lastVec.getX() - previousVec.getX());
							velocity.setY(lastVec.getY() - previousVec.getY());
							velocity.setZ(lastVec.getZ() - previousVec.getZ());
							// The scale is the state's speed (bits 16–23) divided by the previous
							// key's frame count. Example: speed 60, a 30-frame key and a change of
							// (3, 0, 0) give (6, 0, 0) per second.
							float scale = (float) (state.getPlayFlags() >> 16 & 0xff) / previous.getFrameLen();
							velocity.setX(scale * velocity.getX());
							velocity.setY(scale * velocity.getY());
							velocity.setZ(scale * velocity.getZ());
						}
						currentSegment = null;
						return;
					}
				}
				size = state.getEvents().getAnimation().getFlags().size();
				trackIndex++;
			} while (visited < size);
		}
		currentSegment = null;
	}

	/**
	 * Keeps an ended outgoing action's node drifting. Blend flag 2 computes the exit velocity
	 * once, in state's meta space, stores it in the owner's main meta and switches the state to
	 * flag 4. With flag 4 the node is placed at origin plus velocity times dt, and the base frames
	 * shift by the same amount.
	 */
	private void applyExitMotion(SceneObject motionTarget, SceneObject owner, ActionState state, float dt) {
		Vector3 velocity = new Vector3();
		Vector3 rotated = new Vector3();
		Matrix4 inverse = new Matrix4();
		Matrix4 meta = owner.getNameA().getMeta();
		if ((state.getBlendFlags() & 2) != 0) {
			computeExitVelocity(state, velocity);
			Vector3.transform(velocity, state.getMeta(), velocity);
			meta.setVelocityX(velocity.getX());
			meta.setVelocityY(velocity.getY());
			meta.setVelocityZ(velocity.getZ());
			state.setBlendFlags(state.getBlendFlags() - 2 | 4);
		}
		if ((state.getBlendFlags() & 4) != 0) {
			velocity.setX(0.0F);
			velocity.setY(0.0F);
			velocity.setZ(0.0F);
			if (dt != 0.0) {
				velocity.setX(meta.getVelocityX() * dt);
				velocity.setY(meta.getVelocityY() * dt);
				velocity.setZ(meta.getVelocityZ() * dt);
			}
			if ((motionTarget.getFlags2() & 0x400000) != 0) {
				Matrix4 matrix;
				SceneObject parent;
				if ((matrix = motionTarget.getTransformD()) != null) {
					parent = (SceneObject) motionTarget.getRefA().getDecoder();
				} else {
					parent = null;
				}
				// For an attached node, the displacement goes into the parent's space through the
				// inverse of the parent's transformA.
				Matrix4.invertInto(inverse, parent.getTransformA());
				Vector3.transform(rotated, inverse, velocity);
				matrix.getTranslation().setX(origin.getX() + rotated.getX());
				matrix.getTranslation().setY(origin.getY() + rotated.getY());
				matrix.getTranslation().setZ(origin.getZ() + rotated.getZ());
				applyOffset(motionTarget, rotated, 2);
				return;
			}
			Vector3 pos = motionTarget.getTransformA().getTranslation();
			pos.setX(origin.getX() + velocity.getX());
			pos.setY(origin.getY() + velocity.getY());
			pos.setZ(origin.getZ() + velocity.getZ());
			applyOffset(motionTarget, velocity, 2);
		}
	}

	/**
	 * Loads phase 0 of action actionId into the node's main state. Play mode goes into the low
	 * four bits of playFlags, and speed goes into bits 16–23 as frames per second. Worked example: a
	 * B4 value of 64 gives 60.
	 */
	private void playKey(BasicRecord record, int actionId, SceneObject motionTarget, TransitionPlay savedEntryA, float originalHandleD, float savedPendingB) {
		ExtendedRecord actionRecord = (ExtendedRecord) ((TrackEntry) record.getPropertyLists().get(actionId)).getDecoder();
		motionTarget.setStateRef(actionRecord);
		motionTarget.setIndexA(actionId);
		// A missing record, or one without phases, clears counterB and stops here.
		if (actionRecord == null || actionRecord.getActions().size() == 0) {
			motionTarget.setCounterB(0);
			return;
		}
		SpectrumDecoder decoder = (SpectrumDecoder) ((TrackEntry) actionRecord.getEventsRefs().get(0)).getDecoder();
		if (motionTarget.getNameA() == null) {
			motionTarget.setNameA(new ActionState());
		}
		ActionState state = motionTarget.getNameA();
		// The state is reloaded only when its animation differs from phase 0's, and a failed load
		// stops here.
		if (!(state.getEvents().getAnimation() != null && state.getEvents().getAnimation() == decoder || motionTarget.getNameA().load(decoder, motionTarget))) {
			return;
		}
		if (actionRecord.getPropertyLists().size() > 0 && actionRecord.getPropertyLists().get(0) != null) {
			actionRecord.getPropertyLists().get(0);
		}
		// counterB bit 1 marks a playing action; the phase index and loop count restart at 0.
		motionTarget.setCounterB(motionTarget.getCounterB() | 0x1);
		motionTarget.setIndexC(0);
		motionTarget.setIndexD(0);
		short playMode = ((Action) actionRecord.getActions().get(0)).getPlayMode();
		// Masking with 0xf0 and then 0x7f keeps only bits 0x70, which clears the play mode, the
		// ended bit 0x80 and the old speed byte.
		motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() & 0xf0);
		motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() & 0x7f);
		motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() | playMode & 0xf);
		int speed = 60 * ((Action) actionRecord.getActions().get(0)).getSpeed().byteValue();
		motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() & ~0xff0000 | speed >> 6 << 16);
		// With a transition, flag bits 3 start the new action partway. Bit 1 keeps the old
		// action's fraction of its length, and bit 2 uses the remaining fraction. Example: old at
		// 1 s of 4 s, new action 2 s long: bit 1 seeks to 0.5 s, bit 2 to 1.5 s.
		if (savedEntryA != null) {
			if ((savedEntryA.getFlags().byteValue() & 0x3) != 0) {
				Vector2 span = measureChain(motionTarget.getNameA().getEvents(), 0);
				float total = span.getY();
				float seekTime;
				if ((savedEntryA.getFlags().byteValue() & 0x1) != 0) {
					seekTime = total / savedPendingB * originalHandleD;
				} else {
					seekTime = (1.0F - originalHandleD / savedPendingB) * total;
				}
				seekChain(motionTarget.getNameA().getEvents(), seekTime);
				applyFlags(motionTarget, 1);
			}
			// Reaching the queued target clears the pending transition.
			if (motionTarget.getIndexB() == motionTarget.getIndexA()) {
				motionTarget.setDataRef((TransitionPlay) null);
				motionTarget.setIndexB(-1);
			}
		}
		// When normals bit 1 is clear, updateTrack runs a zero-time step of the new action, and
		// every shared field is saved around it.
		SceneObject savedRoot = rootNode;
		EventChunk savedChain = chain;
		SpectrumDecoder savedSequence = sequence;
		Matrix4 savedTransform = transform;
		float saved_elapsed = elapsed;
		EventTrack savedSegment = currentSegment;
		elapsed = 0.0F;
		TrackHeader savedKey = currentKey;
		Keyframe savedPosition = currentPosition;
		if (motionTarget.getNormals() != null && (motionTarget.getNormals() & 1) == 0) {
			updateTrack(motionTarget);
		}
		chain = savedChain;
		transform = savedTransform;
		rootNode = savedRoot;
		currentSegment = savedSegment;
		sequence = savedSequence;
		currentPosition = savedPosition;
		currentKey = savedKey;
		elapsed = saved_elapsed;
	}

	/**
	 * Starts action actionId on the node. A negative id forces a restart using the id with its
	 * sign bit cleared. Restarting the running action is skipped unless forceRestart is set or the
	 * action has ended (playFlags bit 0x80).
	 */
	public final void playTrack(SceneObject motionTarget, int actionId, boolean forceRestart) {
		float startRatio = 0.0F;
		float endRatio = 0.0F;
		int targetId = actionId;
		if (actionId >= 0) {
			ActionState curTrack;
			// (~(flags >> 7) & 1) != 0 holds while the ended bit 0x80 is clear.
			if (!forceRestart && actionId == motionTarget.getIndexA() && (curTrack = motionTarget.getNameA()) != null && (~(curTrack.getPlayFlags() >> 7) & 1) != 0) {
				return;
			}
		} else {
			targetId = actionId & 0x7fffffff;
			actionId &= 0x7fffffff;
		}
		// While suppressed, the request is only queued through counterE, weight and indexB.
		// advanceTrack plays it later.
		if (suppressed) {
			motionTarget.setCounterE(-1);
			motionTarget.setWeight(delta);
			motionTarget.setIndexB(targetId);
			return;
		}
		BasicRecord record = (BasicRecord) motionTarget.getRefB().getDecoder();
		// Ids out of range, or naming an empty slot other than 0, are ignored.
		if (targetId < 0 || targetId >= record.getPropertyLists().size() || targetId != 0 && record.getPropertyLists().get(targetId) == null) {
			return;
		}
		TransitionPlay pendingEntryB = null;
		boolean hasPendingAction = false;
		// A pending transition to the same target drops the request; a pending one to another
		// target is abandoned.
		if (motionTarget.getDataRef() != null) {
			pendingEntryB = motionTarget.getDataRef();
			hasPendingAction = true;
			if (motionTarget.getIndexB() == targetId) {
				return;
			}
			motionTarget.setDataRef((TransitionPlay) null);
		}
		// Clearing counterB bit 2 cancels any running cross-fade.
		motionTarget.setCounterB(motionTarget.getCounterB() & ~0x2);
		// With no current action, phase 0 starts directly.
		if (motionTarget.getIndexA() == -1) {
			playKey(record, targetId, motionTarget, null, 0.0F, 0.0F);
			return;
		}
		// First choice: the current action's current phase lists a transition to the target. Flag
		// 0x10 on that entry turns off a transition back into the same action.
		TransitionPlay counterEntryA = lookupDescriptor(record, motionTarget.getIndexA(), motionTarget.getIndexC(), targetId);
		TransitionPlay descriptor = counterEntryA;
		TransitionPlay transition = counterEntryA;
		boolean useFound = false;
		if (counterEntryA != null) {
			if (motionTarget.getIndexA() == targetId && (counterEntryA.getFlags().byteValue() & 0x10) != 0) {
				transition = null;
				descriptor = null;
			} else {
				useFound = true;
			}
		}
		if (!useFound) {
			// Second choice, tried when nothing was pending, or when the pending entry has flag
			// 0x40 or pointed at another target: the target's own phase 0 entry that targets
			// itself. It is used only with flag 0x10, and only when the target differs from the
			// current action or flag 0x40 allows re-entry.
			if (!hasPendingAction || pendingEntryB != null && ((pendingEntryB.getFlags().byteValue() & 0x40) != 0 || targetId != motionTarget.getIndexB() && motionTarget.getIndexB() != -1)) {
				if ((transition = lookupDescriptor(record, targetId, 0, targetId)) != null && (transition.getFlags().byteValue() & 0x10) != 0 && (motionTarget.getIndexA() != targetId || (transition.getFlags().byteValue() & 0x40) != 0)) {
					descriptor = transition;
				} else {
					transition = null;
					descriptor = null;
				}
			}
			// With no transition, the target plays from its start.
			if (descriptor == null) {
				playKey(record, targetId, motionTarget, descriptor, 0.0F, 0.0F);
				return;
			}
		}
		// Measures where the current action is now, so playKey can start the new one at a matching
		// point.
		if ((descriptor.getFlags().byteValue() & 0x3) != 0) {
			Vector2 span = measureChain(motionTarget.getNameA().getEvents(), 0);
			startRatio = span.getX();
			endRatio = span.getY();
		}
		// A non-zero length starts a cross-fade. The current state is copied into nameB, the main
		// state's animation is detached so playKey reloads it, and the blend keeps the old action,
		// phase and base matrix.
		if (descriptor.getLength().byteValue() != 0 && motionTarget.getNameA() != null) {
			if ((motionTarget.getCounterB() & 2) == 0 && motionTarget.getNameB() == null) {
				motionTarget.setNameB(new ActionState());
			}
			ActionState blend = motionTarget.getNameB();
			ActionState current = motionTarget.getNameA();
			motionTarget.setCounterB(motionTarget.getCounterB() | 2);
			ActionState.copy(blend, current);
			motionTarget.getNameA().getEvents().setAnimation(null);
			if ((motionTarget.getFlags2() & 0x4000000) != 0) {
				if (blend.getMeta() == null) {
					blend.setMeta(new Matrix4());
				}
				if ((motionTarget.getFlags2() & 0x10000) == 0) {
					blend.getMeta().set(motionTarget.getTransformB());
				} else {
					blend.getMeta().set(motionTarget.getTransformC());
				}
			}
			// The blend lasts length + 1 frames, and its play flags are replaced by the
			// transition's flags.
			blend.setBlendFrames(transition.getLength().byteValue());
			blend.setActionId(motionTarget.getIndexA());
			blend.setPhaseIndex(motionTarget.getIndexC());
			int previousFlags = blend.getPlayFlags();
			blend.setPlayFlags(transition.getFlags().byteValue());
			blend.setBlendTime(0);
			blend.setBlendFlags(0);
			Keyframe firstKey = (Keyframe) blend.getEvents().getKeys().get(0);
			// If the old action had ended, or its first cursor sits at the very end of its last
			// key, the blend starts in exit mode (blend flag 2) and is not stepped.
			if ((~(previousFlags >> 7) & 1) == 0 || firstKey.getFrameIndex() == ((EventTrack) blend.getEvents().getAnimation().getFlags().get(0)).getElements().size() - 1 && ((TrackHeader) ((EventTrack) blend.getEvents().getAnimation().getFlags().get(0)).getElements().get(firstKey.getFrameIndex())).getFrameLen() * 0.016666668F == firstKey.getTime()) {
				blend.setStateFlags(blend.getStateFlags() | 4);
				blend.setBlendFlags(2);
			}
			descriptor = transition;
			targetId = actionId;
		}
		// The target is queued in indexB with the transition in dataRef, while the action actually
		// loaded is the descriptor's action id.
		motionTarget.setIndexB(targetId);
		motionTarget.setDataRef(transition);
		playKey(record, descriptor.getActionId().shortValue(), motionTarget, descriptor, startRatio, endRatio);
	}

	/**
	 * One update of motionTarget. It steps the main action by dt scaled by the action's speed,
	 * moving through loops and phases as tracks finish and playing queued requests. While a blend
	 * runs, it steps the outgoing state and mixes the two translations. Last, play mode 6 puts the
	 * node back where it started and shifts the base frames by the opposite amount.
	 */
	private void advanceTrack(SceneObject motionTarget, BasicRecord record, SceneObject curTrack, float dt, Vector3 savedPosition) {
		Vector3 moved = new Vector3();
		Vector3 startPos = new Vector3();
		Vector3 live;
		if ((motionTarget.getFlags2() & 0x400000) != 0) {
			live = motionTarget.getTransformD().getTranslation();
		} else {
			live = motionTarget.getTransformA().getTranslation();
		}
		// The start translation is kept in origin for exit motion and in saved_x, saved_y and
		// saved_z for play mode 6.
		float saved_x = live.getX();
		float saved_y = live.getY();
		float saved_z = live.getZ();
		origin.setX(saved_x);
		origin.setY(saved_y);
		origin.setZ(saved_z);
		float dt_base = elapsed;
		elapsed = dt;
		ActionState outTrack = curTrack.getNameA();
		startPos.setX(saved_x);
		startPos.setY(saved_y);
		startPos.setZ(saved_z);
		if (outTrack == null) {
			return;
		}
		// Runs while the main action has not ended or a request is queued in counterE.
		if ((~(outTrack.getPlayFlags() >> 7) & 1) != 0 || curTrack.getCounterE() != 0) {
			Matrix4 savedLocal = new Matrix4();
			rootNode = motionTarget;
			chain = outTrack.getEvents();
			sequence = chain.getAnimation();
			Matrix4 names_matrix_base = null;
			if ((motionTarget.getFlags2() & 0x4000000) != 0) {
				names_matrix_base = (motionTarget.getFlags2() & 0x10000) == 0 ? motionTarget.getTransformB() : motionTarget.getTransformC();
			}
			transform = names_matrix_base;
			// stepAll is used only for a positive step on an unsuppressed node with an emitter.
			boolean use_all = elapsed > 0.0F && !suppressed && motionTarget.getEmitterRef() != null && motionTarget.getEmitterRef().getDecoder() != null;
			float remaining = elapsed;
			float max_dt = elapsed;
			while (true) {
				// Speed byte 60 plays in real time. Example: speed 30 and 0.1 s give 0.05 s of
				// action time. A queued request replaces the step with the weight playTrack
				// stored.
				elapsed = (outTrack.getPlayFlags() >> 16 & 0xff) * remaining * 0.016666668F;
				if (curTrack.getCounterE() != 0) {
					elapsed = curTrack.getWeight();
				}
				names_matrix_base = null;
				if ((motionTarget.getFlags2() & 0x4000000) != 0) {
					names_matrix_base = (motionTarget.getFlags2() & 0x10000) == 0 ? motionTarget.getTransformB() : motionTarget.getTransformC();
				}
				transform = names_matrix_base;
				if ((~(outTrack.getPlayFlags() >> 7) & 1) != 0) {
					BoolFloatPair step;
					if (use_all) {
						step = stepAll(outTrack.getEvents(), remaining);
						remaining = step.getValue();
					} else {
						step = stepChain(outTrack.getEvents(), remaining);
						remaining = step.getValue();
					}
					if (step != null && step.getFlag()) {
						// Leftover action time is turned back into real time by undoing the speed
						// scaling. Example: speed 30 and 0.05 s left give 0.1 s.
						remaining = remaining * 60.0F / (outTrack.getPlayFlags() >> 16 & 0xff);
						// The current phase finished: count its loops and move on to the next phase.
						phaseStep: {
							ExtendedRecord actionRecord;
							if ((actionRecord = motionTarget.getStateRef()) != null) {
								int phase = motionTarget.getIndexC();
								// A phase repeats loopNum times before the next one, and the
								// counter resets at each change of phase.
								int loops = motionTarget.getIndexD() + 1;
								motionTarget.setIndexD(loops);
								if (loops >= ((Action) actionRecord.getActions().get(phase)).getLoopNum().intValue()) {
									motionTarget.setIndexD(0);
									int phaseCount = actionRecord.getActions().size();
									int nextPhase = phase + 1;
									// After the last phase, a pending transition plays its target.
									// Otherwise the action's loopStart picks the phase to resume:
									// -1 marks the action ended (0x80), and values past the end
									// are clamped to the last phase.
									if (phase + 1 >= phaseCount) {
										if (motionTarget.getDataRef() != null) {
											int pendingId = motionTarget.getIndexB();
											motionTarget.setIndexB(-1);
											playTrack(motionTarget, pendingId, false);
											break phaseStep;
										}
										if ((nextPhase = actionRecord.getLoopStart().byteValue()) == -1) {
											motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() | 0x80);
											break phaseStep;
										}
										if (nextPhase >= phaseCount) {
											nextPhase = phaseCount - 1;
										}
									}
									if (nextPhase != -1 && actionRecord.getActions() != null && actionRecord.getActions().size() != 0) {
										ActionState state = motionTarget.getNameA();
										motionTarget.setIndexC(nextPhase);
										// The new phase's speed and mode are set the same way
										// playKey sets them for phase 0.
										if (state.load((SpectrumDecoder) ((TrackEntry) actionRecord.getEventsRefs().get(nextPhase)).getDecoder(), motionTarget)) {
											motionTarget.setIndexD(0);
											short playMode = ((Action) actionRecord.getActions().get(nextPhase)).getPlayMode();
											motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() & 0xf0);
											motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() & 0x7f);
											motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() | playMode & 0xf);
											int speed = 60 * ((Action) actionRecord.getActions().get(nextPhase)).getSpeed().byteValue();
											motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() & ~0xff0000 | speed >> 6 << 16);
										}
									} else {
										motionTarget.getNameA().setPlayFlags(motionTarget.getNameA().getPlayFlags() | 0x80);
									}
								}
							}
						}
						// During a blend with time left, the full step goes into the blend's
						// second cursor weight and blend flag 1 is set. The blend section then
						// steps by that weight instead of by elapsed.
						if ((motionTarget.getFlags2() & 0x2) != 0 && (motionTarget.getCounterB() & 0x2) != 0 && remaining != 0.0) {
							((Keyframe) curTrack.getNameB().getEvents().getKeys().get(1)).setWeight(max_dt);
							curTrack.getNameB().setBlendFlags(curTrack.getNameB().getBlendFlags() | 0x1);
						}
					}
				}
				// A request queued by playTrack is played now. A counterE of -1 keeps the new
				// action's speed; any other value replaces the speed byte.
				int pendingFrames = curTrack.getCounterE();
				if (curTrack.getCounterE() != 0) {
					short pendingId = (short) curTrack.getIndexB();
					curTrack.setCounterE(0);
					curTrack.setIndexB(-1);
					// transformA is saved and put back so starting the queued action leaves the
					// node where it was; then both states are rebound.
					savedLocal.set(motionTarget.getTransformA());
					playTrack(motionTarget, pendingId, false);
					int seekFrames = 0;
					if (seekFrames > 0) {
						seekChain(curTrack.getNameA().getEvents(), seekFrames * 0.016666668F);
					}
					if (pendingFrames != -1) {
						curTrack.getNameA().setPlayFlags(curTrack.getNameA().getPlayFlags() & ~0xff0000 | pendingFrames << 16);
					}
					motionTarget.getTransformA().set(savedLocal);
					applyFlags(motionTarget, 3);
					// The step goes on with the part of the frame after the queued weight.
					float left = max_dt - curTrack.getWeight();
					curTrack.setWeight(0.0F);
					remaining = left;
				}
				chain = outTrack.getEvents();
				sequence = chain.getAnimation();
				names_matrix_base = null;
				if ((motionTarget.getFlags2() & 0x4000000) != 0) {
					names_matrix_base = (motionTarget.getFlags2() & 0x10000) != 0 ? motionTarget.getTransformC() : motionTarget.getTransformB();
				}
				transform = names_matrix_base;
				// The loop repeats until the time is used up or the action ends, and elapsed is
				// then set back to the full step.
				if (remaining == 0.0F || (outTrack.getPlayFlags() & 0xff & 0x80) != 0) {
					elapsed = max_dt;
					break;
				}
			}
		}
		// Cross-fade: the outgoing state in nameB advances alongside the main one, and its pose is
		// mixed into the live matrix.
		if ((motionTarget.getFlags2() & 2) != 0 && (motionTarget.getCounterB() & 2) != 0) {
			ActionState blend = curTrack.getNameB();
			if ((blend.getBlendFlags() & 1) != 0) {
				elapsed = ((Keyframe) blend.getEvents().getKeys().get(1)).getWeight();
			}
			// blendTime is stored in units of 1/15360 s. Example: a 9-frame blend lasts 10/60 s,
			// so after 0.05 s the weight is 0.3 and blendTime is 768.
			float blendLength = (blend.getBlendFrames() + 1) * 0.016666668F;
			float blendStart = blend.getBlendTime() * 6.510417e-05F;
			float blendPos;
			// The blend ends, clearing counterB bit 2, once its time reaches the length.
			if ((blendPos = blendStart + elapsed) >= blendLength) {
				motionTarget.setCounterB(motionTarget.getCounterB() & ~2);
			} else {
				((Keyframe) blend.getEvents().getKeys().get(0)).setWeight(blendPos / blendLength);
				blend.setBlendTime((int) (blendPos * 15360.0F));
				Vector3 motionDelta = new Vector3();
				Matrix4 blended = new Matrix4();
				Matrix4 before = new Matrix4();
				int flags = motionTarget.getFlags2();
				Matrix4 liveMatrix;
				if ((motionTarget.getFlags2() & 0x400000) != 0) {
					liveMatrix = motionTarget.getTransformD();
				} else {
					liveMatrix = motionTarget.getTransformA();
				}
				before.set(liveMatrix);
				blended.set(before);
				// An outgoing state with state bit 8 or play bits 6 is not stepped; the node's
				// drift since origin is passed to the base frames instead.
				if ((blend.getStateFlags() & 8) == 0 && (blend.getPlayFlags() & 6) == 0) {
					float savedOuter = elapsed;
					float blendTime = elapsed;
					float savedInner = elapsed;
					boolean blendUseAll = elapsed > 0.0F && !suppressed && motionTarget.getEmitterRef() != null && motionTarget.getEmitterRef().getDecoder() != null;
					if ((blend.getBlendFlags() & 6) == 0) {
						rootNode = motionTarget;
						currentNode = motionTarget;
						chain = blend.getEvents();
						sequence = chain.getAnimation();
						transform = blend.getMeta();
						int trackCount = sequence.getFlags().size();
						// The outgoing chunk steps only track 0, plus track 1 when it drives the
						// root, as in bindTrack.
						sequence.getFlags().setExplicitSize(Integer.valueOf((trackCount > 1 && ((EventTrack) sequence.getFlags().get(1)).getBoneId().equals(Short.valueOf((short) -1)) ? 1 : 0) + 1));
						while (true) {
							// The outgoing state is stepped at its own speed.
							elapsed = (blend.getPlayFlags() >> 16 & 0xff) * blendTime * 0.016666668F;
							BoolFloatPair step;
							if (blendUseAll) {
								step = stepAll(blend.getEvents(), blendTime);
								blendTime = step.getValue();
							} else {
								step = stepChain(blend.getEvents(), blendTime);
								blendTime = step.getValue();
							}
							// An unfinished step ends the loop once no time is left.
							if (!step.getFlag()) {
								if (blendTime == 0.0F) {
									sequence.getFlags().setExplicitSize(Integer.valueOf(trackCount));
									elapsed = savedInner;
									break;
								}
								continue;
							}
							// A finished phase of the outgoing action moves to its next phase, or
							// to loopStart after the last one; -1 ends it.
							ExtendedRecord actionRecord = (ExtendedRecord) ((TrackEntry) record.getPropertyLists().get(blend.getActionId())).getDecoder();
							int phase;
							if ((phase = blend.getPhaseIndex()) != -1) {
								int nextPhase = phase + 1;
								blend.setPhaseIndex(nextPhase);
								if (nextPhase >= actionRecord.getActions().size()) {
									int fallback = actionRecord.getLoopStart().byteValue();
									blend.setPhaseIndex(fallback);
									if (fallback != -1 && fallback >= actionRecord.getActions().size()) {
										blend.setPhaseIndex(actionRecord.getActions().size() - 1);
									}
								}
							}
							// An ended outgoing action switches to exit mode, with origin taken
							// from the live translation.
							if (blend.getPhaseIndex() == -1) {
								int stateFlags = blend.getStateFlags();
								int blendFlags = blend.getBlendFlags();
								blend.setPlayFlags(blend.getPlayFlags() | 0x80);
								blend.setStateFlags(stateFlags | 4);
								blend.setBlendFlags(blendFlags | 2);
								Matrix4 targetMatrix;
								if ((motionTarget.getFlags2() & 0x400000) != 0) {
									targetMatrix = motionTarget.getTransformD();
								} else {
									targetMatrix = motionTarget.getTransformA();
								}
								origin = targetMatrix.getTranslation();
								applyExitMotion(motionTarget, curTrack, blend, blendTime);
								sequence.getFlags().setExplicitSize(Integer.valueOf(trackCount));
								elapsed = savedInner;
								break;
							}
							sequence.getFlags().setExplicitSize(Integer.valueOf(trackCount));
							// The blend weight carries across the change of phase into both
							// cursors.
							float weight = ((Keyframe) blend.getEvents().getKeys().get(0)).getWeight();
							if (!blend.load((SpectrumDecoder) ((TrackEntry) actionRecord.getEventsRefs().get(blend.getPhaseIndex())).getDecoder(), curTrack)) {
								break;
							}
							((Keyframe) blend.getEvents().getKeys().get(0)).setWeight(weight);
							((Keyframe) blend.getEvents().getKeys().get(1)).setWeight(weight);
							EventChunk events = blend.getEvents();
							blend.setBlendFlags(blend.getBlendFlags() | 1);
							chain = events;
							sequence = events.getAnimation();
							trackCount = sequence.getFlags().size();
							sequence.getFlags().setExplicitSize(Integer.valueOf((trackCount > 1 && ((EventTrack) sequence.getFlags().get(1)).getBoneId().equals(Short.valueOf((short) -1)) ? 1 : 0) + 1));
							// With no time left, the base meta is reset to the live transformA.
							if (blendTime == 0.0) {
								blend.getMeta().set(motionTarget.getTransformA());
								sequence.getFlags().setExplicitSize(Integer.valueOf(trackCount));
								elapsed = savedInner;
								break;
							}
						}
					} else {
						applyExitMotion(motionTarget, curTrack, blend, blendTime);
						elapsed = savedInner;
					}
					// The translations before and after stepping the outgoing state are mixed by
					// cursor 0's weight.
					Vector3.lerp(blended.getTranslation(), liveMatrix.getTranslation(), before.getTranslation(), ((Keyframe) blend.getEvents().getKeys().get(0)).getWeight());
					// The change from the pose before the step shifts the main base, and the
					// change from the stepped pose shifts the states' meta frames.
					motionDelta.setX(blended.getTranslation().getX() - before.getTranslation().getX());
					motionDelta.setY(blended.getTranslation().getY() - before.getTranslation().getY());
					motionDelta.setZ(blended.getTranslation().getZ() - before.getTranslation().getZ());
					applyOffset(motionTarget, motionDelta, 1);
					motionDelta.setX(blended.getTranslation().getX() - liveMatrix.getTranslation().getX());
					motionDelta.setY(blended.getTranslation().getY() - liveMatrix.getTranslation().getY());
					motionDelta.setZ(blended.getTranslation().getZ() - liveMatrix.getTranslation().getZ());
					applyOffset(motionTarget, motionDelta, 2);
					// Only translation is mixed; the rotation in blended is still the one from
					// before the outgoing step.
					liveMatrix.set(blended);
					elapsed = savedOuter;
				} else {
					float offsetX = before.getTranslation().getX();
					motionDelta.setX(offsetX - origin.getX());
					float offsetY = before.getTranslation().getY();
					motionDelta.setY(offsetY - origin.getY());
					float offsetZ = before.getTranslation().getZ();
					motionDelta.setZ(offsetZ - origin.getZ());
					if ((flags & 2) != 0 && hasLinkedTrack(motionTarget)) {
						Vector3.addInPlace(motionTarget.getNameB().getMeta().getTranslation(), motionDelta);
						Vector3 origVec = new Vector3(motionTarget.getNameA().getMeta().getOffsetX(), motionTarget.getNameA().getMeta().getOffsetY(), motionTarget.getNameA().getMeta().getOffsetZ());
						Vector3.addInPlace(origVec, motionDelta);
						motionTarget.getNameA().getMeta().setOffsetX(origVec.getX());
						motionTarget.getNameA().getMeta().setOffsetY(origVec.getY());
						motionTarget.getNameA().getMeta().setOffsetZ(origVec.getZ());
						Vector3.addInPlace(motionTarget.getNameA().getMeta().getTranslation(), motionDelta);
					}
				}
			}
			saved_z = startPos.getZ();
		}
		// Attached nodes refresh their bone after the update.
		if ((motionTarget.getFlags2() & 0x400000) != 0) {
			ModelUtil.refreshBone(motionTarget);
		}
		boolean saved_src_dst = (motionTarget.getFlags2() & 0x400000) != 0;
		Matrix4 finalMatrix;
		if (saved_src_dst) {
			finalMatrix = motionTarget.getTransformD();
		} else {
			finalMatrix = motionTarget.getTransformA();
		}
		Vector3 finalPos = finalMatrix.getTranslation();
		moved.setX(finalPos.getX() - startPos.getX());
		moved.setY(finalPos.getY() - startPos.getY());
		moved.setZ(finalPos.getZ() - startPos.getZ());
		// Play mode 6 keeps the node in place: its translation returns to the start, and the base
		// frames move by the opposite of the distance travelled.
		if ((outTrack.getPlayFlags() & 0xf) == 6) {
			Matrix4 restoreMatrix;
			if (saved_src_dst) {
				restoreMatrix = motionTarget.getTransformD();
			} else {
				restoreMatrix = motionTarget.getTransformA();
			}
			restoreMatrix.getTranslation().setX(saved_x);
			restoreMatrix.getTranslation().setY(saved_y);
			restoreMatrix.getTranslation().setZ(saved_z);
			startPos.setX(-moved.getX());
			startPos.setY(-moved.getY());
			startPos.setZ(-moved.getZ());
			applyOffset(motionTarget, startPos, 3);
		}
		elapsed = dt_base;
	}

	/**
	 * Public per-frame entry point. A node with state bit 2 but not bit 4, a main state and
	 * counterA 0 first has every track synced to track 0's position, and counterA is set to 1
	 * until stepChain or stepAll clears it. The node then advances by elapsed.
	 */
	public final void updateTrack(SceneObject node) {
		if ((node.getStateFlags() & 0x2) != 0 && (node.getStateFlags() & 0x4) == 0 && node.getNameA() != null && node.getCounterA() == 0) {
			Vector2 span = measureChain(node.getNameA().getEvents(), 0);
			seekChain(node.getNameA().getEvents(), span.getX());
			if (node.getCounterB() != 1) {
				node.setCounterB(1);
			}
			node.setCounterA(1);
		}
		BasicRecord record = (BasicRecord) node.getRefB().getDecoder();
		advanceTrack(node, record, node, elapsed, null);
	}
}
