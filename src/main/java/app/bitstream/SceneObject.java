/*
 * Decodes and re-encodes one scene-object record. The decode method either reads fields from the
 * inherited bit reader or writes the same fields, in the same order, to the inherited writer, so
 * each read branch and its write branch must stay aligned. The flags2 word read near the start
 * selects which optional blocks follow, and each id found there, unless it equals its sentinel,
 * becomes a TrackEntry registered with the loader. Modifiers form a chained list handled
 * recursively by readItems. Fields ending in Copy keep values as first read, reset clears the
 * runtime counters and references, and copy builds a detached duplicate.
 */
package app.bitstream;

import Common.data.TransitionPlay;
import Common.data.ActionState;
import Common.data.Matrix4;
import Common.data.TrackInfo;
import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.anim.modifiers.BlendModifier;
import app.anim.modifiers.ConditionalModifier;
import app.anim.modifiers.ConstraintModifier;
import app.anim.modifiers.DelegateModifier;
import app.anim.modifiers.EventModifier;
import app.anim.modifiers.ExtraFieldsModifier;
import app.anim.modifiers.FlagModifier;
import app.anim.modifiers.FloatModifier;
import app.anim.modifiers.GroupModifier;
import app.anim.modifiers.InverseKinematicsModifier;
import app.anim.modifiers.IntModifier;
import app.anim.modifiers.LinkModifier;
import app.anim.modifiers.MaskModifier;
import app.anim.modifiers.Mode256ExtendedModifier;
import app.anim.modifiers.Mode256Modifier;
import app.anim.modifiers.PaddingModifier;
import app.anim.modifiers.ReferenceModifier;
import app.anim.modifiers.ShortModifier;
import app.anim.modifiers.ZensafenGenModifier;
import app.anim.modifiers.StyleFlagsModifier;
import app.anim.modifiers.TargetModifier;

import java.util.ArrayList;

/**
 * Writing presumes an earlier read on this instance (or matching setters), because the write
 * branches dereference transformA, transformD, the vectors, the bone array and the item lists that
 * only the read branches allocate.
 */
public class SceneObject extends BaseTrackDecoder implements TrackDecoder {
	/**
	 * Working flag word whose bits gate every optional block in decode and are also tested by
	 * toString and addTransform; as an Integer it is unboxed at each mask test, so it must be set
	 * before those run.
	 */
	private Integer flags2;
	private Integer flagsCopy;
	private Integer eventsA;
	private Integer eventsB;
	private Integer eventsC;
	/**
	 * A stored -1 means no linked record is registered; getActionCount reports that case as 0
	 * while this field keeps the raw -1.
	 */
	private Integer actionCount;
	private Integer eventsD;

	/**
	 * These five references are never filled by decode; they come only from their setters, from
	 * linkLod (lodRef), or from copy.
	 */
	private TrackEntry geometryRef;
	private TrackEntry lodRef;
	private TrackEntry cameraRef;
	private TrackEntry emitterRef;
	private TrackEntry renderRef;

	/**
	 * Defaults match the sentinels decode tests: group 0 and model -1 both mean no reference is
	 * created when the block holding them is absent or carries the sentinel.
	 */
	private Integer groupId = 0;
	private Integer modelId = -1;

	/**
	 * Built from modelId during a read; modelRefCopy points at the same TrackEntry instance until
	 * copy duplicates both.
	 */
	private TrackEntry modelRef;
	private TrackEntry modelRefCopy;

	private Integer lightId = -1;

	private int scriptId = -1;

	private String name = "";

	/**
	 * Stays null unless the flag bits 12 and 14 block is read, so getAnimationKey can return null.
	 */
	private Integer animationKey = null;
	private Integer animationKeyCopy = null;

	private TrackEntry lightRef;
	private TrackEntry lightRefCopy;

	private Integer cameraId = null;
	private Integer cameraIdCopy = null;

	private TrackEntry cameraRef2;
	private TrackEntry cameraRefCopy;

	/**
	 * Kept in step with boneCount2: setBoneIds resizes both, and decode allocates the arrays only
	 * for a positive count, leaving them null otherwise.
	 */
	private int[] boneIds = null;
	private int[] boneIdsCopy = null;

	/**
	 * Four parallel lists filled by readItems in chain order, so index i in each describes the
	 * i-th modifier; the write path walks them by that index.
	 */
	private ArrayList itemRefs;
	private ArrayList itemTypes;
	private ArrayList itemNodes;
	private ArrayList itemNodesCopy;

	/**
	 * Holds the readLength result; in write mode the length is emitted by writeLength and this
	 * field is not used.
	 */
	private Long timestamp = 0L;
	/**
	 * Holds the four-character tag that decode requires to equal ".gao" in both directions.
	 */
	private String nameTrimmed = "";
	private byte typeA;
	private byte typeB;
	private byte typeC;
	private byte typeD;
	private byte typeE;
	private byte typeF;
	/**
	 * Recomputed from typeF on every decode call, so a value stored through setTypeF lasts only
	 * until the next decode.
	 */
	private byte visibilityType;
	private Integer visFlags;
	private int version;

	/**
	 * transformA is the matrix read from the stream; transformACopy is taken before the M33
	 * adjustment so it keeps the raw values.
	 */
	private Matrix4 transformA;
	private Matrix4 transformACopy;

	/**
	 * transformB and transformC are never serialized; decode only seeds them from transformA on
	 * read, and addTransform overwrites one of them.
	 */
	private Matrix4 transformB;

	private Matrix4 transformC;

	/**
	 * vectorC and vectorD are read only when flag bit 19 is set; otherwise they stay null on a
	 * freshly read object.
	 */
	private Vector3 vectorA;
	private Vector3 vectorB;
	private Vector3 vectorC;
	private Vector3 vectorD;

	/**
	 * Bit 3 of layerFlags drives getChildren and the "[Invisible]" suffix in toString.
	 */
	private Integer layerFlags;
	private Integer layerFlagsCopy;
	private Integer visibilityFlags;
	private Integer boneCount2;
	private Integer boneCountCopy;

	private Matrix4 transformD;
	private Matrix4 transformDCopy;

	/**
	 * Only one pair is populated per read: animItems when flag bit 24 is set, animTransforms
	 * otherwise, though all four lists are allocated.
	 */
	private ArrayList animItems;
	private ArrayList animItemsCopy;

	private ArrayList animTransforms;
	private ArrayList animTransformsCopy;

	private int animCount;
	/**
	 * Acts only as a gate in decode: any nonzero value starts the modifier chain, whose length is
	 * set by the -1 terminator rather than by this count.
	 */
	private int modifierCount;

	private float radiusNear;
	private float radiusFar;

	private short lodShort;
	private byte lodByteA;
	private byte lodByteB;
	private Short lodShortObj = null;

	private int eventRef;
	private int eventRefId;
	private int lodRefId;
	private int shapeId;
	private int scriptRefId;

	/**
	 * These six values, the two shape vectors and the eleven matrix ids are all present only when
	 * flag bit 6 is set.
	 */
	private int floatIdA;
	private int floatIdB;
	private int floatIdC;
	private int floatIdD;
	private float floatA;
	private float floatB;

	private int matrixIdA;
	private int matrixIdB;
	private int matrixIdC;
	private int matrixIdD;
	private int matrixIdE;
	private int matrixIdF;
	private int matrixIdG;
	private int matrixIdH;
	private int matrixIdI;
	private int matrixIdJ;
	private int matrixIdK;

	private Vector3 shapeVecA;
	private Vector3 shapeVecB;

	private TrackEntry refA;
	private TrackEntry refACopy;

	private TrackEntry groupRef;

	private TrackEntry scriptRef;

	private TrackEntry eventsRef;

	private TrackEntry modifierRef;

	private TrackEntry lodRef2;

	private TrackEntry lightRef2;

	private TrackEntry actionRef;

	private TrackEntry animRef;

	/**
	 * Runtime state, separate from decoded data; reset restores the defaults and copy does not
	 * carry it over, so a duplicate starts from reset values.
	 */
	private ActionState nameA = null;
	private ActionState nameB = null;

	private int counterA;
	private int counterB;
	private int counterC;
	private int counterD;
	private int counterE;

	private float weight;

	private int indexA;
	private int indexB;
	private int indexC;
	private int indexD;

	private ExtendedRecord stateRef;
	private TransitionPlay dataRef;

	public SceneObject() {
		// Only the runtime fields need initializing here; the decoded fields take their declared
		// defaults until decode runs.
		reset();
	}

	/**
	 * Clears only the runtime fields (names, counters, weight, indexes, state and data references)
	 * and leaves every decoded field alone, so it can be called between uses without re-reading
	 * the record; indexA and indexB return to -1 while indexC and indexD return to 0.
	 */
	public final void reset() {
		this.nameA = null;
		this.nameB = null;
		this.counterA = 0;
		this.counterB = 0;
		this.counterC = 0;
		this.counterD = 0;
		this.counterE = 0;
		this.weight = 0.0F;
		this.indexA = -1;
		this.indexB = -1;
		this.indexC = 0;
		this.indexD = 0;
		this.stateRef = null;
		this.dataRef = null;
	}

	public final float getRadiusNear() {
		return this.radiusNear;
	}

	public final float getRadiusFar() {
		return this.radiusFar;
	}

	public final short getBoneIndexes() {
		return this.lodShort;
	}

	public final byte getVertices() {
		return this.lodByteA;
	}

	public final byte getFaces() {
		return this.lodByteB;
	}

	public final Short getNormals() {
		return this.lodShortObj;
	}

	/**
	 * Returns the live list, not a copy, so callers that mutate it change what a later write
	 * emits.
	 */
	public final ArrayList getIndexCounts() {
		return this.animItems;
	}

	public final ArrayList getGroups() {
		return this.animTransforms;
	}

	public final void setItems(ArrayList items) {
		this.animItems = items;
	}

	public final void setTransforms(ArrayList transforms) {
		this.animTransforms = transforms;
	}

	public final Integer getLinks() {
		return this.layerFlags;
	}

	public final Integer getIds() {
		return this.visibilityFlags;
	}

	/**
	 * Tests bit 3 of layerFlags and returns false when the flags were never read; for example
	 * layerFlags 0x0C gives true and 0x04 gives false.
	 */
	public final boolean getChildren() {
		if (this.layerFlags == null) {
			return false;
		} else {
			return (this.layerFlags & 8) != 0;
		}
	}

	/**
	 * Uses only the low 8 bits of visibilityFlags as a signed byte; -1 becomes 0 and values above
	 * 10 drop by 16, so 12 gives -4. With adjust, 4 is added and the result capped at 7: 5 gives
	 * 7, -4 gives 0. Null flags give null.
	 */
	public final Byte getModifierType(boolean adjust) {
		if (this.visibilityFlags == null) {
			return null;
		} else {
			byte type = (byte)((int)this.visibilityFlags);
			if (type == -1) {
				type = 0;
			} else if (type > 10) {
				type -= 16;
			}
			if (adjust) {
				type += 4;
				if (type > 7) type = 7;
			}
			return type;
		}
	}

	public final void setLayerFlags(Integer flags) {
		this.layerFlags = flags;
	}

	public final byte getTypeF() {
		return this.visibilityType;
	}

	public final void setTypeF(byte value) {
		this.visibilityType = value;
	}

	public final Vector3 getVectorA() {
		return this.vectorA;
	}

	public final Vector3 getVectorB() {
		return this.vectorB;
	}

	public final Vector3 getVectorC() {
		return this.vectorC;
	}

	public final Vector3 getVectorD() {
		return this.vectorD;
	}

	public final Matrix4 getTransformA() {
		return this.transformA;
	}

	public final Matrix4 getTransformB() {
		return this.transformB;
	}

	public final Matrix4 getTransformC() {
		return this.transformC;
	}

	public final Matrix4 getTransformD() {
		return this.transformD;
	}

	public final void setTransformD(Matrix4 transform) {
		this.transformD = transform;
	}

	public final TrackEntry getRefA() {
		return this.modelRef;
	}

	public final void setRefA(TrackEntry entry) {
		this.modelRef = entry;
	}

	public final TrackEntry getRefB() {
		return this.refA;
	}

	public final void setRefB(TrackEntry entry) {
		this.refA = entry;
	}

	public final TrackEntry getEventsRef() {
		return this.eventsRef;
	}

	public final int getModifierCount() {
		return this.modifierCount;
	}

	public final ArrayList getItemNodes() {
		return this.itemNodes;
	}

	public final void setItemNodes(ArrayList nodes) {
		this.itemNodes = nodes;
	}

	public final TrackEntry getCameraRef() {
		return this.geometryRef;
	}

	public final TrackEntry getCameraRef2() {
		return this.lodRef;
	}

	/**
	 * Creates lodRef only once, and only when geometryRef exists and already has a decoder; that
	 * decoder must be a CompactBlock or the cast throws. Without a decoder the new entry is
	 * dropped and lodRef stays null.
	 */
	public final void linkLod() {
		if (this.lodRef == null && this.geometryRef != null) {
			var entry = new TrackEntry(
				this.geometryRef.getTrackId(), CompactBlock.class, false
			);
			if (this.geometryRef.getDecoder() != null) {
				entry.setDecoder(
					((CompactBlock)this.geometryRef.getDecoder()).copy()
				);
				this.lodRef = entry;
			}
		}
	}

	public final void setCameraRef(TrackEntry entry) {
		this.geometryRef = entry;
	}

	public final TrackEntry getLightRef() {
		return this.cameraRef;
	}

	public final void setLightRef(TrackEntry entry) {
		this.cameraRef = entry;
	}

	public final TrackEntry getEmitterRef() {
		return this.emitterRef;
	}

	public final void setEmitterRef(TrackEntry entry) {
		this.emitterRef = entry;
	}

	public final TrackEntry getRenderRef() {
		return this.renderRef;
	}

	public final void setRenderRef(TrackEntry entry) {
		this.renderRef = entry;
	}

	public final Integer getLightId() {
		return this.lightId;
	}

	public final int[] getBoneIds() {
		return this.boneIds;
	}

	/**
	 * Copies the input so later changes to the caller's array do not leak in, and keeps boneCount2
	 * equal to the array length; for ids {4, 9} the count becomes 2, while null or empty input
	 * stores null and 0.
	 */
	public final void setBoneIds(int[] ids) {
		if (ids != null && ids.length != 0) {
			this.boneIds = new int[ids.length];
			this.boneCount2 = ids.length;
			System.arraycopy(ids, 0, this.boneIds, 0, ids.length);
		} else {
			this.boneIds = null;
			this.boneCount2 = 0;
		}
	}

	public final Integer getCameraId() {
		return this.cameraId;
	}

	public final void setCameraId(Integer value) {
		this.cameraId = value;
	}

	public final TrackEntry getGeometryRef() {
		return this.cameraRef2;
	}

	public final void setGeometryRef(TrackEntry entry) {
		this.cameraRef2 = entry;
	}

	/**
	 * Trims the stored name without changing it; a null name is returned as null.
	 */
	public final String getTrimmedName() {
		return this.name != null ? this.name.trim() : this.name;
	}

	public final Integer getModelId() {
		return this.modelId;
	}

	public final void setModelId(Integer value) {
		this.modelId = value;
	}

	public final Integer getGroupId() {
		return this.groupId;
	}

	public final TrackEntry getGroupRef() {
		return this.groupRef;
	}

	public final Integer getFlags2() {
		return this.flags2;
	}

	// the flags as read, before the loader or the player changed them
	public final int getStateFlags() {
		return this.flagsCopy;
	}

	public final void setFlags(Integer flags) {
		this.flags2 = flags;
	}

	public final int getVisFlags() {
		return this.visFlags;
	}

	public final void setVisFlags(int flags) {
		this.visFlags = flags;
	}

	public final Integer getEventsA() {
		return this.eventsA;
	}

	public final Integer getEventsB() {
		return this.eventsB;
	}

	public final Integer getEventsC() {
		return this.eventsC;
	}

	public final int getVersion() {
		return this.scriptId;
	}

	/**
	 * Maps the stream sentinel -1 to 0 for callers but leaves other values, including 0,
	 * unchanged; null means the events block was never read.
	 */
	public final Integer getActionCount() {
		if (this.actionCount == null) {
			return null;
		} else {
			return this.actionCount == -1 ? 0 : this.actionCount;
		}
	}

	public final void setActionCount(Integer value) {
		this.actionCount = value;
	}

	public final Integer getAnimationKey() {
		return this.animationKey;
	}

	public final void setAnimationKey(Integer value) {
		this.animationKey = value;
	}

	public final TrackEntry getLightRef2() {
		return this.lightRef;
	}

	public final void setLightRef2(TrackEntry entry) {
		this.lightRef = entry;
	}

	public final ActionState getNameA() {
		return this.nameA;
	}

	public final void setNameA(ActionState track) {
		this.nameA = track;
	}

	public final ActionState getNameB() {
		return this.nameB;
	}

	public final void setNameB(ActionState track) {
		this.nameB = track;
	}

	public final int getCounterA() {
		return this.counterA;
	}

	public final void setCounterA(int value) {
		this.counterA = value;
	}

	public final int getCounterB() {
		return this.counterB;
	}

	public final void setCounterB(int value) {
		this.counterB = value;
	}

	public final int getCounterD() {
		return this.counterD;
	}

	public final void setCounterD(int value) {
		this.counterD = value;
	}

	public final int getCounterE() {
		return this.counterE;
	}

	public final void setCounterE(int value) {
		this.counterE = value;
	}

	public final float getWeight() {
		return this.weight;
	}

	public final void setWeight(float value) {
		this.weight = value;
	}

	public final int getIndexA() {
		return this.indexA;
	}

	public final void setIndexA(int value) {
		this.indexA = value;
	}

	public final int getIndexB() {
		return this.indexB;
	}

	public final void setIndexB(int value) {
		this.indexB = value;
	}

	public final int getIndexC() {
		return this.indexC;
	}

	public final void setIndexC(int value) {
		this.indexC = value;
	}

	public final int getIndexD() {
		return this.indexD;
	}

	public final void setIndexD(int value) {
		this.indexD = value;
	}

	public final ExtendedRecord getStateRef() {
		return this.stateRef;
	}

	public final void setStateRef(ExtendedRecord state) {
		this.stateRef = state;
	}

	public final TransitionPlay getDataRef() {
		return this.dataRef;
	}

	public final void setDataRef(TransitionPlay data) {
		this.dataRef = data;
	}

	/**
	 * Reads when writing is false and writes otherwise, following one field order for both; any
	 * failed sub-read returns false at once, leaving the fields read so far in place.
	 */
	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		// Nothing of this record is touched unless the base decode succeeds first.
		if (!super.decode(loader, compressed, writing)) {
			return false;
		} else {
			if (!writing) {
				// A null length means the read failed, so decode stops before reading the tag.
				this.timestamp = this.readLength();
				if (this.timestamp == null) {
					return false;
				}
			} else {
				this.writer.writeLength();
			}

			if (!writing) {
				// The tag is read as a terminated string of up to four characters and written back
				// as exactly four.
				this.nameTrimmed = this.bits.readTerminatedString(4, false, false);
			} else {
				this.writer.writeString(this.nameTrimmed, 4);
			}

			// The tag check runs in both directions, so writing fails if nameTrimmed was changed
			// from ".gao".
			if (!".gao".equals(this.nameTrimmed)) {
				return false;
			} else {
				if (!writing) {
					this.version = this.bits.readInt(false);
					this.flags2 = this.bits.readInt(false);
					this.flagsCopy = this.flags2;
					this.visFlags = this.bits.readInt(false);
				} else {
					this.writer.writeInt(this.version);
					this.writer.writeInt(this.flags2);
					this.writer.writeInt(this.visFlags);
				}

				// After these six bytes visibilityType copies bits 2 and 3 of typeF down into bits
				// 0 and 1: typeF 12 gives 15, 4 gives 5, 8 gives 10, and values without those bits
				// give 0.
				if (!writing) {
					this.typeA = this.bits.readByte(false);
					this.typeB = this.bits.readByte(false);
					this.typeC = this.bits.readByte(false);
					this.typeD = this.bits.readByte(false);
					this.typeE = this.bits.readByte(false);
					this.typeF = this.bits.readByte(false);
				} else {
					this.writer.writeByte(this.typeA);
					this.writer.writeByte(this.typeB);
					this.writer.writeByte(this.typeC);
					this.writer.writeByte(this.typeD);
					this.writer.writeByte(this.typeE);
					this.writer.writeByte(this.typeF);
				}

				// visibility type is derived from bits 2-3 of the last type byte
				this.visibilityType = (byte)((this.typeF & 12) | (byte)((this.typeF & 12) >> 2 & 1) | (byte)((((this.typeF & 12) | (byte)((this.typeF & 12) >> 2 & 1)) >> 2) & 2));

				// transformA is always present; on read its raw copy is saved before M33 is forced
				// to 1.0 when matrix flag bit 3 is clear, and transformB and transformC are seeded
				// only when flag bits 16 (and 26 for C) are set.
				if (!writing) {
					this.transformA = new Matrix4();
					if (!this.transformA.readFrom(this.bits)) {
						return false;
					}

					this.transformACopy = Matrix4.copy(this.transformA);

					if ((this.transformA.getFlags() & 8) == 0) {
						this.transformA.setM33(1.0F);
					}

					this.transformB = new Matrix4();
					if ((this.flags2 & 65536) != 0) {
						this.transformB.set(this.transformA);
					}

					this.transformC = new Matrix4();
					if ((this.flags2 & 65536) != 0 && (this.flags2 & 67108864) != 0) {
						this.transformC.set(this.transformA);
					}
				} else {
					this.transformA.writeTo(this.writer);
				}

				// Flag bit 19 selects four vectors; without it only vectorA and vectorB are in the
				// stream, and the write side must follow the same choice or the fields will not
				// line up.
				if ((this.flags2 & 524288) != 0) {
					if (!writing) {
						this.vectorA = new Vector3();
						if (!this.vectorA.read(this.bits)) {
							return false;
						}
					} else {
						this.vectorA.write(this.writer);
					}

					if (!writing) {
						this.vectorB = new Vector3();
						if (!this.vectorB.read(this.bits)) {
							return false;
						}
					} else {
						this.vectorB.write(this.writer);
					}

					if (!writing) {
						this.vectorC = new Vector3();
						if (!this.vectorC.read(this.bits)) {
							return false;
						}
					} else {
						this.vectorC.write(this.writer);
					}

					if (!writing) {
						this.vectorD = new Vector3();
						if (!this.vectorD.read(this.bits)) {
							return false;
						}
					} else {
						this.vectorD.write(this.writer);
					}
				} else {
					if (!writing) {
						this.vectorA = new Vector3();
						if (!this.vectorA.read(this.bits)) {
							return false;
						}
					} else {
						this.vectorA.write(this.writer);
					}

					if (!writing) {
						this.vectorB = new Vector3();
						if (!this.vectorB.read(this.bits)) {
							return false;
						}
					} else {
						this.vectorB.write(this.writer);
					}
				}

				// Everything in this block, including bones, model, events and animation items, is
				// present only when flag bit 12 is set; the nested bits 14, 22, 1 and 21 select
				// the parts inside it.
				if ((this.flags2 & 4096) != 0) {
					if ((this.flags2 & 16384) != 0) {
						if (!writing) {
							this.animationKey = this.bits.readInt(false);
							this.animationKeyCopy = this.animationKey;
							this.cameraId = this.bits.readInt(false);
							this.cameraIdCopy = this.cameraId;
						} else {
							this.writer.writeInt(this.animationKey);
							this.writer.writeInt(this.cameraId);
						}

						// Registration with the loader happens in both directions, reusing the
						// entry built on read, so writing requires the earlier read to have
						// created it.
						if (this.animationKey != -1) {
							if (!writing) {
								this.lightRef = new TrackEntry(this.animationKey, TypeDispatcher.class);
								this.lightRefCopy = this.lightRef;
							}
							loader.addEntry(this.lightRef);
						}

						if (this.cameraId != -1) {
							if (!writing) {
								this.cameraRef2 = new TrackEntry(this.cameraId, TypeDispatcher.class);
								this.cameraRefCopy = this.cameraRef2;
							}
							loader.addEntry(this.cameraRef2);
						}

						if (!writing) {
							this.layerFlags = this.bits.readInt(false);
							this.layerFlagsCopy = this.layerFlags;
							this.visibilityFlags = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.layerFlags);
							this.writer.writeInt(this.visibilityFlags);
						}

						if (!writing) {
							this.boneCount2 = this.bits.readInt(false);
							this.boneCountCopy = this.boneCount2;
						} else {
							this.writer.writeInt(this.boneCount2);
						}

						// A zero or negative count allocates nothing and the loop below runs no
						// times, leaving boneIds null.
						if (!writing && this.boneCount2 > 0) {
							this.boneIds = new int[this.boneCount2];
							this.boneIdsCopy = new int[this.boneCount2];
						}

						for(int i = 0; i < this.boneCount2; ++i) {
							if (!writing) {
								this.boneIds[i] = this.bits.readInt(false);
								this.boneIdsCopy[i] = this.boneIds[i];
							} else {
								this.writer.writeInt(this.boneIds[i]);
							}
						}
					}

					// Flag bit 22 adds a model id and its own transform, read in that order.
					if ((this.flags2 & 4194304) != 0) {
						if (!writing) {
							this.modelId = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.modelId);
						}

						if (this.modelId != -1) {
							if (!writing) {
								this.modelRef = new TrackEntry(this.modelId, SceneObject.class);
								this.modelRefCopy = this.modelRef;
							}
							loader.addEntry(this.modelRef);
							loader.addEntry(this.modelRef);
						}

						if (!writing) {
							this.transformD = new Matrix4();
							if (!this.transformD.readFrom(this.bits)) {
								return false;
							}
							this.transformDCopy = Matrix4.copy(this.transformD);
						} else {
							this.transformD.writeTo(this.writer);
						}

						// Applied after the read or write in both directions, so the written
						// matrix is emitted before this adjustment.
						if ((this.transformD.getFlags() & 8) == 0) {
							this.transformD.setM33(1.0F);
						}
					}

					// Flag bit 1 adds four ints; the fourth is both actionCount and eventsD, and
					// only it produces a linked record entry.
					if ((this.flags2 & 2) != 0) {
						if (!writing) {
							this.eventsA = this.bits.readInt(false);
							this.eventsB = this.bits.readInt(false);
							this.eventsC = this.bits.readInt(false);
							this.actionCount = this.bits.readInt(false);
							this.eventsD = this.actionCount;
						} else {
							this.writer.writeInt(this.eventsA);
							this.writer.writeInt(this.eventsB);
							this.writer.writeInt(this.eventsC);
							this.writer.writeInt(this.actionCount);
						}

						if (this.actionCount != -1) {
							if (!writing) {
								this.refA = new TrackEntry(this.actionCount, BasicRecord.class);
								this.refACopy = this.refA;
							}
							loader.addEntry(this.refA);
						}
					}

					// Flag bit 21 adds an item count; flag bit 24 then chooses between id pairs
					// per item and one matrix per item.
					if ((this.flags2 & 2097152) != 0) {
						if (!writing) {
							this.animCount = this.bits.readInt(false);
							this.animItems = new ArrayList();
							this.animItemsCopy = new ArrayList();
							this.animTransforms = new ArrayList();
							this.animTransformsCopy = new ArrayList();
						} else {
							this.writer.writeInt(this.animCount);
						}

						if ((this.flags2 & 16777216) != 0) {
							for(int i = 0; i < this.animCount; ++i) {
								// On read each item has a twin for the Copy list; both share the
								// same TrackEntry but are separate TrackInfo objects.
								TrackInfo itemCopy = null;
								int rid = -1;
								TrackInfo item;
								if (!writing) {
									rid = this.bits.readInt(false);
									item = new TrackInfo();
									itemCopy = new TrackInfo();
									item.setBoneTrackId(rid);
									itemCopy.setBoneTrackId(rid);
								} else {
									item = (TrackInfo)this.animItems.get(i);
									rid = item.getBoneTrackId();
									this.writer.writeInt(rid);
								}

								TrackEntry ref;
								// A bone track id of -1 stores a null animation and registers
								// nothing.
								if (rid != -1) {
									if (!writing) {
										ref = new TrackEntry(rid, SceneObject.class);
										item.setAnimation(ref);
										if (itemCopy != null) {
											itemCopy.setAnimation(ref);
										}
									} else {
										ref = item.getAnimation();
									}

									loader.addEntry(ref);
								} else {
									item.setAnimation((TrackEntry)null);
									if (itemCopy != null) {
										itemCopy.setAnimation((TrackEntry)null);
									}
								}

								// The item is appended to animItems only after its matrix slot is
								// read, so a list index always matches a complete item.
								if (!writing) {
									rid = this.bits.readInt(false);
									item.setMatrixSlot(rid);
									this.animItems.add(item);
									if (itemCopy != null) {
										itemCopy.setMatrixSlot(rid);
										this.animItemsCopy.add(itemCopy);
									}
								} else {
									rid = item.getMatrixSlot();
									this.writer.writeInt(rid);
								}
							}
						} else {
							for(int i = 0; i < this.animCount; ++i) {
								Matrix4 transform;
								if (!writing) {
									transform = new Matrix4();
									// A failed matrix read returns at once, leaving the list
									// holding only the matrices read before it.
									if (!transform.readFrom(this.bits)) {
										return false;
									}

									// Both lists receive the same Matrix4 instance here, so a
									// change through one list is visible in the other.
									this.animTransforms.add(transform);
									this.animTransformsCopy.add(transform);
								} else {
									transform = (Matrix4)this.animTransforms.get(i);
									transform.writeTo(this.writer);
								}
							}
						}
					}
				}

				// Flag bit 13 starts the second block: group id, modifier gate, radii and LOD
				// values, then optional ids for bits 5, 25, 27, 18, 4 and 6, then the modifier
				// chain.
				if ((this.flags2 & 8192) != 0) {
					if (!writing) {
						this.groupId = this.bits.readInt(false);
					} else {
						this.writer.writeInt(this.groupId);
					}

					// A group entry needs both flag bit 23 and a nonzero group id.
					if ((this.flags2 & 8388608) != 0 && this.groupId != 0) {
						if (!writing) {
							this.groupRef = new TrackEntry(this.groupId, TableEntry.class);
						}

						loader.addEntry(this.groupRef);
					}

					if (!writing) {
						this.modifierCount = this.bits.readInt(false);
					} else {
						this.writer.writeInt(this.modifierCount);
					}

					// These six values are fixed in order and always present inside this block;
					// lodShortObj is unboxed on write, so it must have been read first.
					if (!writing) {
						this.radiusNear = this.bits.readFloat(false);
						this.radiusFar = this.bits.readFloat(false);
						this.lodShort = this.bits.readShort(false);
						this.lodByteA = this.bits.readByte(false);
						this.lodByteB = this.bits.readByte(false);
						this.lodShortObj = this.bits.readShort(false);
					} else {
						this.writer.writeFloat(this.radiusNear);
						this.writer.writeFloat(this.radiusFar);
						this.writer.writeShort(this.lodShort);
						this.writer.writeByte(this.lodByteA);
						this.writer.writeByte(this.lodByteB);
						this.writer.writeShort(this.lodShortObj);
					}

					int rid;
					if ((this.flags2 & 32) != 0) {
						if (!writing) {
							this.scriptId = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.scriptId);
						}

						if (this.scriptId != -1) {
							if (!writing) {
								this.scriptRef = new TrackEntry(this.scriptId, PairDecoder.class);
							}
							loader.addEntry(this.scriptRef);
						}
					}

					if ((this.flags2 & 33554432) != 0) {
						if (!writing) {
							this.eventRef = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.eventRef);
						}

						if (this.eventRef != -1) {
							if (!writing) {
								this.eventsRef = new TrackEntry(this.eventRef, SpectrumDecoder.class);
							}
							loader.addEntry(this.eventsRef);
						}
					}

					if ((this.flags2 & 134217728) != 0) {
						if (!writing) {
							this.eventRefId = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.eventRefId);
						}

						if (this.eventRefId != -1) {
							if (!writing) {
								this.modifierRef = new TrackEntry(this.eventRefId, ScriptBlock.class);
							}
							loader.addEntry(this.modifierRef);
						}
					}

					if ((this.flags2 & 262144) != 0) {
						if (!writing) {
							this.lodRefId = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.lodRefId);
						}

						if (this.lodRefId != -1) {
							rid = this.lodRefId;
							if (!writing) {
								this.lodRef2 = new TrackEntry(rid, NestedFunctions.class);
							}
							loader.addEntry(this.lodRef2);
						}
					}

					if ((this.flags2 & 16) != 0) {
						if (!writing) {
							this.lightId = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.lightId);
						}

						if (this.lightId != -1) {
							rid = this.lightId;
							if (!writing) {
								this.lightRef2 = new TrackEntry(rid, TypeDispatcher.class);
							}
							loader.addEntry(this.lightRef2);
						}
					}

					// Flag bit 6 adds four ints, two floats, two vectors and eleven more ints,
					// none of which create loader entries.
					if ((this.flags2 & 64) != 0) {
						if (!writing) {
							this.floatIdA = this.bits.readInt(false);
							this.floatIdB = this.bits.readInt(false);
							this.floatIdC = this.bits.readInt(false);
							this.floatIdD = this.bits.readInt(false);
							this.floatA = this.bits.readFloat(false);
							this.floatB = this.bits.readFloat(false);
						} else {
							this.writer.writeInt(this.floatIdA);
							this.writer.writeInt(this.floatIdB);
							this.writer.writeInt(this.floatIdC);
							this.writer.writeInt(this.floatIdD);
							this.writer.writeFloat(this.floatA);
							this.writer.writeFloat(this.floatB);
						}

						if (!writing) {
							this.shapeVecA = new Vector3();
							this.shapeVecB = new Vector3();
							if (!this.shapeVecA.read(this.bits) || !this.shapeVecB.read(this.bits)) {
								return false;
							}
						} else {
							this.shapeVecA.write(this.writer);
							this.shapeVecB.write(this.writer);
						}

						if (!writing) {
							this.matrixIdA = this.bits.readInt(false);
							this.matrixIdB = this.bits.readInt(false);
							this.matrixIdC = this.bits.readInt(false);
							this.matrixIdD = this.bits.readInt(false);
							this.matrixIdE = this.bits.readInt(false);
							this.matrixIdF = this.bits.readInt(false);
							this.matrixIdG = this.bits.readInt(false);
							this.matrixIdH = this.bits.readInt(false);
							this.matrixIdI = this.bits.readInt(false);
							this.matrixIdJ = this.bits.readInt(false);
							this.matrixIdK = this.bits.readInt(false);
						} else {
							this.writer.writeInt(this.matrixIdA);
							this.writer.writeInt(this.matrixIdB);
							this.writer.writeInt(this.matrixIdC);
							this.writer.writeInt(this.matrixIdD);
							this.writer.writeInt(this.matrixIdE);
							this.writer.writeInt(this.matrixIdF);
							this.writer.writeInt(this.matrixIdG);
							this.writer.writeInt(this.matrixIdH);
							this.writer.writeInt(this.matrixIdI);
							this.writer.writeInt(this.matrixIdJ);
							this.writer.writeInt(this.matrixIdK);
						}
					}

					// The modifier chain is read or written only when modifierCount is nonzero,
					// and a failure anywhere in it fails the whole decode.
					if (this.modifierCount != 0 && !this.readItems(true, true, 0, writing)) {
						return false;
					}
				}

				int rid;
				// The shape id is present when either flag bit 9 or bit 10 is set.
				if ((this.flags2 & 0x600) != 0) {
					if (!writing) {
						this.shapeId = this.bits.readInt(false);
					} else {
						this.writer.writeInt(this.shapeId);
					}

					if (this.shapeId != -1) {
						rid = this.shapeId;
						if (!writing) {
							this.actionRef = new TrackEntry(rid, TrailerBlock.class);
						}

						loader.addEntry(this.actionRef);
					}
				}

				if ((this.flags2 & 256) != 0) {
					if (!writing) {
						this.scriptRefId = this.bits.readInt(false);
					} else {
						this.writer.writeInt(this.scriptRefId);
					}

					if (this.scriptRefId != -1) {
						rid = this.scriptRefId;
						if (!writing) {
							this.animRef = new TrackEntry(rid, FunctionCode.class);
						}
						loader.addEntry(this.animRef);
					}
				}

				// The name is preceded by its length; on write the string's own length is used for
				// both the prefix and the write.
				if (!writing) {
					int length = this.bits.readInt(false);
					this.name = this.bits.readTerminatedString(length, false, false);
				} else {
					this.writer.writeInt(this.name.length());
					this.writer.writeString(this.name, this.name.length());
				}

				// Only the write path flushes, after the last field, so a failure earlier in
				// writing leaves nothing flushed from here.
				if (writing) {
					this.writer.flush();
				}

				return true;
			}
		}
	}

	// Reads or writes the chained modifier list; each entry is followed by the next type, -1 ends the chain.
	private boolean readItems(boolean useDelegate, Boolean first, int index, Boolean writing) {
		Integer type;
		if (!writing) {
			// Only the outermost call allocates the four lists; each recursive call appends one
			// entry to them.
			if (first) {
				this.itemTypes = new ArrayList();
				this.itemRefs = new ArrayList();
				this.itemNodes = new ArrayList();
				this.itemNodesCopy = new ArrayList();
			}

			type = this.bits.readInt(false);
			this.itemRefs.add(this.bits.readInt(false));
			this.itemTypes.add(type);
		} else {
			// During writing the recursion stops once index runs past the stored types, which
			// succeeds with nothing more written.
			if (index >= this.itemTypes.size()) {
				return true;
			}

			type = (Integer)this.itemTypes.get(index);
			Integer storedFlags = (Integer)this.itemRefs.get(index);
			this.writer.writeInt(type);
			this.writer.writeInt(storedFlags);
		}

		boolean result = false;
		TrackDecoder modifier = null;
		// Each listed type code builds a fresh modifier on read or fetches the stored one at this
		// index on write, then decodes it with the shared loader and compression flag. Any code
		// without a case, such as 2, 12, 17 or 22, leaves result false and fails the chain.
		switch(type) {
			case 0:
				if (!writing) {
					modifier = new TargetModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 1:
				if (!writing) {
					modifier = new FlagModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 3:
				if (!writing) {
					modifier = new InverseKinematicsModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 4:
				if (!writing) {
					modifier = new GroupModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 5:
				if (!writing) {
					modifier = new IntModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 6:
				if (!writing) {
					modifier = new EventModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 7:
				if (!writing) {
					modifier = new ReferenceModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 8:
				if (!writing) {
					modifier = new StyleFlagsModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 9:
				if (!writing) {
					modifier = new ExtraFieldsModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 10:
				if (!writing) {
					modifier = new ConditionalModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 11:
				if (!writing) {
					modifier = new ZensafenGenModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 13:
				if (!writing) {
					modifier = new MaskModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 14:
				if (!writing) {
					modifier = new PaddingModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 15:
				if (!writing) {
					modifier = new Mode256Modifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 16:
				if (!writing) {
					modifier = new LinkModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 18:
				if (!writing) {
					modifier = new DelegateModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 19:
				if (!writing) {
					modifier = new Mode256ExtendedModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 20:
				if (!writing) {
					modifier = new BlendModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 21:
				if (!writing) {
					modifier = new ShortModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 23:
				if (!writing) {
					modifier = new ConstraintModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
				break;
			case 24:
				if (!writing) {
					modifier = new FloatModifier();
					this.itemNodes.add(modifier);
				} else {
					modifier = (TrackDecoder)this.itemNodes.get(index);
				}

				result = modifier.decode(this.loader, this.compressed, writing);
		}

		// On read the same modifier object, or null for an unlisted type, is added to
		// itemNodesCopy so both lists keep one entry per chain link.
		if (!writing) {
			this.itemNodesCopy.add(modifier);
		}
		if (!result) {
			return false;
		} else {
			if (!writing) {
				type = this.bits.readInt(true);
			} else {
				// the chain ends after the last stored modifier
				type = index + 1 < this.itemTypes.size() ? (Integer)this.itemTypes.get(index + 1) : Integer.valueOf(-1);
			}

			// Each link recurses once, so stack depth grows with chain length; the last link's
			// result becomes the result of every outer call.
			if (type != -1) {
				result = this.readItems(true, false, index + 1, writing);
			}

			// Only the outermost call handles the trailing int after the chain, and it does so
			// even if a nested link failed; on write that int is always -1.
			if (first) {
				if (!writing) {
					this.bits.readInt(false);
				} else {
					this.writer.writeInt(-1);
				}
			}

			return result;
		}
	}

	/**
	 * Sets flag bit 26 when it is clear, then copies the values into transformC when flag bit 16
	 * is set or into transformB otherwise. Both targets are created only by a read in decode, so
	 * this must follow one.
	 */
	public static void addTransform(SceneObject obj, Matrix4 transform) {
		if ((obj.flags2 & 67108864) != 0) {
			Matrix4 target = (obj.flags2 & 65536) != 0 ? obj.transformC : obj.transformB;
			target.set(transform);
		} else {
			obj.flags2 |= 67108864;
			Matrix4 target = (obj.flags2 & 65536) != 0 ? obj.transformC : obj.transformB;
			target.set(transform);
		}
	}

	/**
	 * Builds a label of the name, a comma-separated list of features taken from flags and ids, the
	 * hex flag words, and "[Invisible]" when layerFlags was read with bit 3 clear. For name "Box",
	 * flags2 0x20, groupId 0, modifierCount 0 and no lightRef, it gives "Box (Scripting) [Flags:
	 * 20] [VisFlags: 0]".
	 */
	public String toString() {
		if (this.name == null || this.flags2 == null) {
			return "<name not read>";
		}
		String extras = "";
		if (this.lightRef != null) {
			Object obj = this.lightRef.getDecoder();
			// Matching uses equals, so at most one of the three labels below applies, and it is
			// added first, before any separator is needed.
			if (obj != null && obj instanceof TypeDispatcher) {
				if (((TypeDispatcher) obj).getFlags().equals(1)) {
					extras += "Geometry";
				}
				if (((TypeDispatcher) obj).getFlags().equals(8)) {
					extras += "Geometry, LOD";
				}
				if (((TypeDispatcher) obj).getFlags().equals(6)) {
					extras += "Camera";
				}
			}
		}
		// Both 0 and -1 count as no group here.
		if (this.groupId != null && !this.groupId.equals(-1) && !this.groupId.equals(0)) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Group";
		}
		if ((this.flags2 & 0x2) != 0 && this.eventsC != 0 && this.eventsC != -1) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Action/Event Group";
		}
		if ((this.flags2 & 0x200000) != 0) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			if ((this.flags2 & 0x1000000) != 0) {
				extras += "Bone GAOs";
			} else {
				extras += "Animation Shape matrices";
			}
		}
		if ((this.flags2 & 0x2) != 0 && this.actionCount != 0 && this.actionCount != -1) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Actions";
		}
		if ((this.flags2 & 0x2) != 0 && this.eventsB != 0 && this.eventsB != -1) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Animation";
		}
		// Events are listed this way only when actionCount is 0 or -1, and eventsA is neither 0
		// nor -1.
		if ((this.flags2 & 0x2) != 0 && (this.actionCount == 0 || this.actionCount == -1) && this.eventsA != 0 && this.eventsA != -1) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Events [without Actions]";
		}
		if ((this.flags2 & 0x4) != 0) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Physics enabled";
		}
		if ((this.flags2 & 0x10) != 0 && this.lightId != -1) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Light";
		}
		if ((this.flags2 & 0x20) != 0) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Scripting";
		}
		if ((this.flags2 & 0x2000000) != 0) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Events";
		}
		if (this.modifierCount != 0) {
			if (!extras.isEmpty()) {
				extras += ", ";
			}
			extras += "Has modifier";
		}

		// Null flag words are shown as 0 rather than failing the format.
		int flags = (this.flags2 == null ? 0 : this.flags2);
		int visFlags = (this.visFlags == null ? 0 : this.visFlags);
		return this.name + (extras.equals("") ? "" : " (" + extras + ")") + String.format(" [Flags: %x] [VisFlags: %x]%s", flags, visFlags, 
			(!this.getChildren() && this.layerFlags != null ? "[Invisible]" : ""));
	}

	public static String getEmptyA() {
		return "";
	}

	public static String getEmptyB() {
		return "";
	}

	public static String getEmptyC() {
		return "";
	}

	/**
	 * Duplicates the decoded data and references; runtime fields are not carried over and stay at
	 * the values the constructor's reset gives.
	 */
	public final SceneObject copy() {
		SceneObject copy = new SceneObject();
		copy.setTrackId(this.trackId);
		// Both flag fields of the duplicate get bit 17 set, so a duplicate is distinguishable from
		// a decoded object by its flags.
		copy.flags2 = this.flags2 | 0x20000;
		copy.flagsCopy = this.flagsCopy | 0x20000;
		copy.eventsA = this.eventsA;
		copy.eventsB = this.eventsB;
		copy.eventsC = this.eventsC;
		copy.actionCount = this.actionCount;
		copy.eventsD = this.eventsD;
		if (this.geometryRef != null) {
			copy.geometryRef = this.geometryRef.copy();
		}
		if (this.lodRef != null) {
			copy.lodRef = this.lodRef.copy();
		}
		if (this.cameraRef != null) {
			copy.cameraRef = this.cameraRef.copy();
		}
		if (this.emitterRef != null) {
			copy.emitterRef = this.emitterRef.copy();
		}
		if (this.renderRef != null) {
			copy.renderRef = this.renderRef.copy();
		}
		copy.groupId = this.groupId;
		copy.modelId = this.modelId;
		if (this.modelRef != null) {
			copy.modelRef = this.modelRef.copy();
		}
		if (this.modelRefCopy != null) {
			copy.modelRefCopy = this.modelRefCopy.copy();
		}
		copy.lightId = this.lightId;
		copy.scriptId = this.scriptId;
		copy.name = this.name;
		copy.animationKey = this.animationKey;
		copy.animationKeyCopy = this.animationKeyCopy;
		if (this.lightRef != null) {
			copy.lightRef = this.lightRef.copy();
		}
		if (this.lightRefCopy != null) {
			copy.lightRefCopy = this.lightRefCopy.copy();
		}
		copy.cameraId = this.cameraId;
		copy.cameraIdCopy = this.cameraIdCopy;
		if (this.cameraRef2 != null) {
			copy.cameraRef2 = this.cameraRef2.copy();
		}
		if (this.cameraRefCopy != null) {
			copy.cameraRefCopy = this.cameraRefCopy.copy();
		}
		if (this.boneIds != null) {
			copy.boneIds = new int[this.boneIds.length];
			System.arraycopy(this.boneIds, 0, copy.boneIds, 0, this.boneIds.length);
		}
		if (this.boneIdsCopy != null) {
			copy.boneIdsCopy = new int[this.boneIdsCopy.length];
			System.arraycopy(this.boneIdsCopy, 0, copy.boneIdsCopy, 0, this.boneIdsCopy.length);
		}
		// These lists are new ArrayLists holding the same elements, so the modifier objects
		// themselves stay shared with the original.
		if (this.itemRefs != null) {
			copy.itemRefs = new ArrayList(this.itemRefs);
		}
		if (this.itemTypes != null) {
			copy.itemTypes = new ArrayList(this.itemTypes);
		}
		if (this.itemNodes != null) {
			copy.itemNodes = new ArrayList(this.itemNodes);
		}
		if (this.itemNodesCopy != null) {
			copy.itemNodesCopy = new ArrayList(this.itemNodesCopy);
		}
		copy.timestamp = this.timestamp;
		copy.nameTrimmed = this.nameTrimmed;
		copy.typeA = this.typeA;
		copy.typeB = this.typeB;
		copy.typeC = this.typeC;
		copy.typeD = this.typeD;
		copy.typeE = this.typeE;
		copy.typeF = this.typeF;
		copy.visibilityType = this.visibilityType;
		copy.visFlags = this.visFlags;
		copy.version = this.version;
		if (this.transformA != null) {
			copy.transformA = new Matrix4();
			copy.transformA.set(this.transformA);
		}
		if (this.transformACopy != null) {
			copy.transformACopy = new Matrix4();
			copy.transformACopy.set(this.transformACopy);
		}
		if (this.transformB != null) {
			copy.transformB = new Matrix4();
			copy.transformB.set(this.transformB);
		}
		if (this.transformC != null) {
			copy.transformC = new Matrix4();
			copy.transformC.set(this.transformC);
		}
		if (this.vectorA != null) {
			copy.vectorA = new Vector3();
			copy.vectorA.copyFrom(this.vectorA);
		}
		if (this.vectorB != null) {
			copy.vectorB = new Vector3();
			copy.vectorB.copyFrom(this.vectorB);
		}
		if (this.vectorC != null) {
			copy.vectorC = new Vector3();
			copy.vectorC.copyFrom(this.vectorC);
		}
		if (this.vectorD != null) {
			copy.vectorD = new Vector3();
			copy.vectorD.copyFrom(this.vectorD);
		}
		copy.layerFlags = this.layerFlags;
		copy.layerFlagsCopy = this.layerFlagsCopy;
		copy.visibilityFlags = this.visibilityFlags;
		copy.boneCount2 = this.boneCount2;
		copy.boneCountCopy = this.boneCountCopy;
		if (this.transformD != null) {
			copy.transformD = new Matrix4();
			copy.transformD.set(this.transformD);
		}
		if (this.transformDCopy != null) {
			copy.transformDCopy = new Matrix4();
			copy.transformDCopy.set(this.transformDCopy);
		}
		// Each item is duplicated through its own copy method, so editing the duplicate's items
		// leaves the original's alone.
		if (this.animItems != null) {
			copy.animItems = new ArrayList();
			for (int i = 0; i < this.animItems.size(); i++) {
				TrackInfo item = ((TrackInfo) this.animItems.get(i)).copy();
				copy.animItems.add(item);
			}
		}
		if (this.animItemsCopy != null) {
			copy.animItemsCopy = new ArrayList();
			for (int i = 0; i < this.animItemsCopy.size(); i++) {
				TrackInfo item = ((TrackInfo) this.animItemsCopy.get(i)).copy();
				copy.animItemsCopy.add(item);
			}
		}
		// Each matrix gets a new instance, so the duplicate's two transform lists no longer share
		// objects as the decoded ones do.
		if (this.animTransforms != null) {
			copy.animTransforms = new ArrayList();
			for (int i = 0; i < this.animTransforms.size(); i++) {
				Matrix4 transform = new Matrix4();
				transform.set((Matrix4) this.animTransforms.get(i));
				copy.animTransforms.add(transform);
			}
		}
		if (this.animTransformsCopy != null) {
			copy.animTransformsCopy = new ArrayList();
			for (int i = 0; i < this.animTransformsCopy.size(); i++) {
				Matrix4 transform = new Matrix4();
				transform.set((Matrix4) this.animTransformsCopy.get(i));
				copy.animTransformsCopy.add(transform);
			}
		}
		copy.animCount = this.animCount;
		copy.modifierCount = this.modifierCount;
		copy.radiusNear = this.radiusNear;
		copy.radiusFar = this.radiusFar;
		copy.lodShort = this.lodShort;
		copy.lodByteA = this.lodByteA;
		copy.lodByteB = this.lodByteB;
		copy.lodShortObj = this.lodShortObj;
		copy.eventRef = this.eventRef;
		copy.eventRefId = this.eventRefId;
		copy.lodRefId = this.lodRefId;
		copy.shapeId = this.shapeId;
		copy.scriptRefId = this.scriptRefId;
		copy.floatIdA = this.floatIdA;
		copy.floatIdB = this.floatIdB;
		copy.floatIdC = this.floatIdC;
		copy.floatIdD = this.floatIdD;
		copy.floatA = this.floatA;
		copy.floatB = this.floatB;
		copy.matrixIdA = this.matrixIdA;
		copy.matrixIdB = this.matrixIdB;
		copy.matrixIdC = this.matrixIdC;
		copy.matrixIdD = this.matrixIdD;
		copy.matrixIdE = this.matrixIdE;
		copy.matrixIdF = this.matrixIdF;
		copy.matrixIdG = this.matrixIdG;
		copy.matrixIdH = this.matrixIdH;
		copy.matrixIdI = this.matrixIdI;
		copy.matrixIdJ = this.matrixIdJ;
		copy.matrixIdK = this.matrixIdK;
		if (this.shapeVecA != null) {
			copy.shapeVecA = new Vector3();
			copy.shapeVecA.copyFrom(this.shapeVecA);
		}
		if (this.shapeVecB != null) {
			copy.shapeVecB = new Vector3();
			copy.shapeVecB.copyFrom(this.shapeVecB);
		}
		// Every TrackEntry is duplicated through its copy method, and null references stay null.
		if (this.refA != null) {
			copy.refA = this.refA.copy();
		}
		if (this.refACopy != null) {
			copy.refACopy = this.refACopy.copy();
		}
		if (this.groupRef != null) {
			copy.groupRef = this.groupRef.copy();
		}
		if (this.scriptRef != null) {
			copy.scriptRef = this.scriptRef.copy();
		}
		if (this.eventsRef != null) {
			copy.eventsRef = this.eventsRef.copy();
		}
		if (this.modifierRef != null) {
			copy.modifierRef = this.modifierRef.copy();
		}
		if (this.lodRef2 != null) {
			copy.lodRef2 = this.lodRef2.copy();
		}
		if (this.lightRef2 != null) {
			copy.lightRef2 = this.lightRef2.copy();
		}
		if (this.actionRef != null) {
			copy.actionRef = this.actionRef.copy();
		}
		if (this.animRef != null) {
			copy.animRef = this.animRef.copy();
		}
		return copy;
	}
}
