/*
 * Copies skin bindings from a donor object onto the siblings listed in a node's emitter table, and
 * skins mesh vertices by adding up weighted, bone-transformed positions. copyLinkedSkin walks the
 * emitter's entries and uses findIndexOf on the CompactBlock from cameraRef2 to map each entry
 * index to a code byte. That code either toggles the sibling's visibility bits or picks a donor
 * whose track infos are rebuilt to point back at node and at node's group matrices, which
 * ensureSize grows on demand. applyDeformation takes each bone's matrix from those track infos or
 * from the groups and hands it to accumulateWeights. computeBoneTransform rebuilds a node's
 * transformA relative to a target, using getBoneMatrix. All methods share the static scratch
 * objects below, so a value left in one lasts only until the next call that writes it.
 */
package solranex.animation;

import Common.ByteUtils;
import Common.data.Matrix4;
import Common.data.TrackInfo;
import Common.data.Vector3;

import app.anim.codec.MeshNode;
import app.anim.modifiers.GroupModifier;
import app.bitstream.CompactBlock;
import app.bitstream.EntryList;
import app.bitstream.SceneObject;
import app.bitstream.TableEntry;
import app.bitstream.TypeDispatcher;

import anim.track.TrackDecoder;
import anim.track.TrackEntry;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/* 
 * Copies linked skin data between scene objects and computes per-vertex skinning results via the model's attached dispatcher.
 */
public final class SkinDeformer {

	/* Preallocated temporaries. */

	private static Vector3 tmpOffset = new Vector3();

	/**
	 * Holds the current bone's source matrix in applyDeformation; it keeps the previous bone's
	 * value until overwritten.
	 */
	private static Matrix4 tmpMatrixA = new Matrix4();

	/**
	 * Final bone matrix passed to accumulateWeights.
	 */
	private static Matrix4 tmpMatrixB = new Matrix4();

	/**
	 * Inverse of the node's transformA in applyDeformation.
	 */
	private static Matrix4 tmpMatrixC = new Matrix4();

	/**
	 * Product of the bone matrix scale and the transformD scale in computeBoneTransform.
	 */
	private static Vector3 tmpScale = new Vector3();

	private static Vector3 tmpVector = new Vector3();

	/**
	 * Inverse of the target's transformA in computeBoneTransform.
	 */
	private static Matrix4 tmpMatrixD = new Matrix4();

	/**
	 * Receives the target transform's scale in computeBoneTransform.
	 */
	private static Vector3 tmpPoint = new Vector3();

	/*
	 * Pads the list with new matrices until it holds count elements.
	 */
	@SuppressWarnings("unchecked")
	public static void ensureSize(ArrayList list, int count) {
		// When size equals count, missing is zero and nothing is added; a longer list is never
		// trimmed. Example: size 2 and count 5 add 3 matrices.
		if (list.size() > count) {
			return;
		}
		int missing = count - list.size();
		for (int i = 0; i < missing; i++) {
			list.add(new Matrix4());
		}
		return;
	}

	/*
	 * Returns the first index whose bone byte equals value, or null when there is none.
	 */
	public static Integer findIndexOf(CompactBlock block, int value) {
		// The property-list value is used as a count of bones; zero means there is nothing to
		// search.
		if (block.getPropertyLists().equals(0)) {
			return null;
		}
		if (block.getBones() == null) {
			return null;
		}
		Byte[] vecParts = block.getBones();
		// Only the first getPropertyLists() bytes are scanned. Example: bones {4,7,7} and value 7
		// return 1.
		for (int i = 0; i < block.getPropertyLists(); i++) {
			if (vecParts[i].byteValue() == value) {
				return i;
			}
		}
		return null;
	}

	/*
	 * For each entry of the emitter's table that the camera block maps, either
	 * toggles the sibling's visibility flags or copies skin data from the donor
	 * object that the block selects in the sibling's group table.
	 */
	public static void copyLinkedSkin(SceneObject node) {
		// Bit 0x2 of flags2 gates the whole copy.
		if ((node.getFlags2() & 0x00000002) == 0) {
			return;
		} else {
			Integer siblingIndex = null;
			
			TrackEntry emitter;
			
			if ((emitter = node.getEmitterRef()) != null && emitter.getDecoder() != null) {
				if (emitter.getDecoder() instanceof TableEntry) {
					TableEntry tableEntry;
					EntryList entryList;
					if ((tableEntry = (TableEntry) emitter.getDecoder()) == null) {
						return;
					} else {
						if ((entryList = tableEntry.getFlags()) == null) {
							return;
						} else {
						
							// Starts at -1 because the loop increments before use, so the first
							// entry gets index 0.
							int indexCounter = -1;
							
							ArrayList entries = entryList.getFlags();
							
							TrackEntry cameraRef;
							if ((cameraRef = node.getCameraRef2()) != null && cameraRef.getDecoder() != null) {
								if (!(cameraRef.getDecoder() instanceof CompactBlock)) {
									return;
								}
								CompactBlock weldBlock = (CompactBlock) cameraRef.getDecoder();
								
								Iterator iterator = entries.iterator();
								while(iterator.hasNext()) {
									
									indexCounter++;
								
									TrackEntry trackEntry;
									TreeMap map;
									SceneObject siblingSceneObject;
									map = (TreeMap) iterator.next();
									// Each entry is a TreeMap whose first value is a TrackEntry
									// that decodes to the sibling.
									trackEntry = (TrackEntry) map.firstEntry().getValue();
									siblingSceneObject = (SceneObject) trackEntry.getDecoder();
									
									// An entry is handled only if the weld block lists its index
									// among its bones; the position found selects the code byte in
									// getVertices.
									if ((siblingIndex = findIndexOf(weldBlock, indexCounter)) != null) {
										// (byte)0xfffffffd is -3 and sets bits 0x20200000; -2
										// clears the same bits, since 0xdfdfffff is their
										// complement. Any other code is a donor index.
										if (weldBlock.getVertices()[siblingIndex].equals((byte) 0xfffffffd)) {
											siblingSceneObject.setVisFlags(siblingSceneObject.getVisFlags() | 0x20200000);
										} else if (weldBlock.getVertices()[siblingIndex].equals((byte) 0xfffffffe)) {
											
											siblingSceneObject.setVisFlags(siblingSceneObject.getVisFlags() & 0xdfdfffff);
											
										} else if (!siblingSceneObject.getGroupId().equals(0)) {
											if (siblingSceneObject.getGroupRef() != null && siblingSceneObject.getGroupRef().getDecoder() != null) {
												if (siblingSceneObject.getGroupRef().getDecoder() instanceof TableEntry) {
													// A donor copy needs a TableEntry group table and
													// bit 0x00800000 on the sibling.
													if ((siblingSceneObject.getFlags2() & 0x00800000) != 0) {
														TableEntry sourceTable = (TableEntry)siblingSceneObject.getGroupRef().getDecoder();
														EntryList sourceEntries;
														if ((sourceEntries = sourceTable.getFlags()) != null) {
															
															ArrayList sourceItems = sourceEntries.getFlags();
															int boneCount = sourceItems.size();
															// The code byte is unboxed and widened to an index
															// into the sibling's group table. Example: code 3
															// selects the fourth entry.
															TreeMap sourceMap = (TreeMap) sourceItems.get(weldBlock.getVertices()[siblingIndex]);
															SceneObject source = (SceneObject) ((TrackEntry)sourceMap.firstEntry().getValue()).getDecoder();
															
															/* 
															 * Copy the donor's bindings; each of its track infos is
															 * re-pointed at node and at node's group matrix.
															 */
															if (source != null) {
																
																siblingSceneObject.setBoneIds(source.getBoneIds());
																siblingSceneObject.setAnimationKey(source.getAnimationKey());
																siblingSceneObject.setLightRef2(source.getLightRef2());
																siblingSceneObject.setCameraId(source.getCameraId());
																siblingSceneObject.setGeometryRef(source.getGeometryRef());
																// The donor's links value becomes the sibling's
																// layer flags.
																siblingSceneObject.setLayerFlags(source.getLinks());
																
																if (source.getIndexCounts() != null && source.getIndexCounts().size() > 0) {
																	ArrayList infos = new ArrayList<TrackInfo>();
																	for (TrackInfo sourceInfo: (ArrayList<TrackInfo>) source.getIndexCounts()) {
																		TrackInfo newInfo = new TrackInfo();
																		// A new TrackEntry is built for each info; it
																		// decodes to node with node's track id, so every
																		// copied bone resolves to node.
																		TrackEntry ownerEntry = new TrackEntry(node.getTrackId().intValue(), SceneObject.class, Boolean.FALSE);
																		ownerEntry.setDecoder(node);
									
																		newInfo.setMatrixSlot(Integer.valueOf(sourceInfo.getMatrixSlot()));
																		newInfo.setAnimation(ownerEntry);
																		newInfo.setBoneTrackId(node.getTrackId());
																		int slotIndex;
																		// Slot -1 means no group matrix, and meta stays
																		// unset. Otherwise the groups list is grown to
																		// slotIndex+1 first. Example: slot 4 with 2 groups
																		// adds 3 matrices.
																		if ((slotIndex = sourceInfo.getMatrixSlot().intValue()) != -1) {
																			if (node.getGroups().size() <= sourceInfo.getMatrixSlot().intValue()) {
																				ensureSize(node.getGroups(), slotIndex + 1);
																			}
																			// Meta refers to node's group matrix object itself,
																			// so later changes to that matrix are seen through
																			// the info.
																			newInfo.setMeta((Matrix4)(node.getGroups().get(slotIndex)));
																		}
																		infos.add(newInfo);
																	}
																	siblingSceneObject.setItems(infos);
																	// Sets 0x00200000, which applyDeformation requires,
																	// and 0x01000000, which makes it read matrices from
																	// these infos.
																	siblingSceneObject.setFlags(siblingSceneObject.getFlags2() | 0x00200000 | 0x01000000);
																} else if (siblingSceneObject.getIndexCounts() != null) {
																	siblingSceneObject.setItems((ArrayList<TrackInfo>)null);
																	siblingSceneObject.setTransforms((ArrayList<Matrix4>)null);
																	// 0xfedfffff clears both bits set above, so
																	// applyDeformation then returns false for this
																	// sibling.
																	siblingSceneObject.setFlags(siblingSceneObject.getFlags2() & 0xfedfffff);
																}
																
																// Old item nodes are dropped first, so a donor
																// without item nodes leaves the sibling with none.
																if (siblingSceneObject.getItemNodes() != null) {
																	siblingSceneObject.setItemNodes((ArrayList<TrackDecoder>)null);
																}
																if (source.getItemNodes() != null) {
																	ArrayList nodes = new ArrayList<TrackDecoder>();
																	for (TrackDecoder child: (ArrayList<TrackDecoder>)source.getItemNodes()) {
																		TrackDecoder current;
																		// GroupModifier children are copied so the sibling
																		// gets its own instances; other decoders are shared
																		// by reference.
																		if ((current = child) instanceof GroupModifier) {
																			nodes.add(((GroupModifier) current).copy());
																		} else {
																			nodes.add(current);
																		}
																	}
																	siblingSceneObject.setItemNodes(nodes);
																}
																
																siblingSceneObject.setFlags(siblingSceneObject.getFlags2() | 0x00004000);
																// Clears the same two visibility bits as code -2, so
																// a successful copy also clears them.
																siblingSceneObject.setVisFlags(siblingSceneObject.getVisFlags() & 0xdfdfffff);
															}
														}			
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Transforms each vertex listed for the bone by the matrix and adds it into
	 * deformed, scaled by the weight whose float bits are the list entry. The low
	 * 16 bits of the entry are the vertex index.
	 */
	private static void accumulateWeights(MeshNode node, int index, Vector3[] deformed,  Matrix4 matrix, Vector3[] vertices) {
		
	    // The index is one-based: applyDeformation passes the bone count, and bone k's weights sit
	    // at k-1.
	    ArrayList weights = node.getPropertyLists()[index - 1];
	
		for (int i = 0; i < weights.size(); i++) {
			// Only the low 16 bits address the vertex, so at most 65536 vertices can be reached;
			// vertices and deformed must be at least that long for every listed index.
			int vertex = (int) weights.get(i) & 0xffff;
			Vector3.transformOffset(tmpOffset, matrix, vertices[vertex]);
			// Each axis adds the transformed offset times the weight to what deformed already
			// holds, so the caller sets its starting values. Example: weight 0.5, offset (2,4,-6)
			// and deformed (1,1,1) give (2,3,-2). The same int supplies both the weight bits and
			// the index bits.
			deformed[vertex].setX(tmpOffset.getX() * (ByteBuffer.wrap(ByteUtils.intToBytes((int) weights.get(i))).getFloat()) + deformed[vertex].getX());
			deformed[vertex].setY(tmpOffset.getY() * (ByteBuffer.wrap(ByteUtils.intToBytes((int) weights.get(i))).getFloat()) + deformed[vertex].getY());
			deformed[vertex].setZ(tmpOffset.getZ() * (ByteBuffer.wrap(ByteUtils.intToBytes((int) weights.get(i))).getFloat()) + deformed[vertex].getZ());
		}
		
	}

	/*
	 * Skins the node's mesh: for each bone that has weights, builds the bone
	 * matrix and accumulates the weighted vertices. Returns false when the node
	 * is not skinned or the mesh data is incomplete.
	 */
	public static boolean applyDeformation(SceneObject node, Vector3[] vertices, Vector3[] deformed) {
		// 0x00200000 is the bit copyLinkedSkin sets when it installs track infos.
		if ((node.getFlags2() & 0x00200000) != 0) {
			TypeDispatcher dispatcher;
			if ((dispatcher = ModelUtil.getGeometryDispatcher(node)) == null) {
				return false;
			} else {
				MeshNode mesh;
				// The dispatcher's property lists are read as the MeshNode holding bone matrices,
				// indexes and weight lists.
				if ((mesh = (MeshNode) dispatcher.getPropertyLists()).getBones() == null || mesh.getBoneIndexes() == null || mesh.getPropertyLists() == null) {
					return false;
				} else {
					int bones = mesh.getBones().length;
					// Bones are walked from last to first; a bone with no index entry or an empty
					// weight list is skipped without touching deformed.
					while (bones > 0) {
						if (!(mesh.getBoneIndexes().length > (bones - 1))) {
							bones--;
							continue;
						} else if (!(mesh.getPropertyLists()[bones - 1].size() > 0)) {
							bones--;
							continue;
						} else {
							// boneIndex picks this mesh bone's track info or group matrix; if the
							// list is too short, identity is used.
							int boneIndex = mesh.getBoneIndexes()[bones - 1];
							boolean hasMatrix = false;
							
							if (node.getIndexCounts() != null && node.getIndexCounts().size() > boneIndex) {
								// With 0x01000000 the matrix comes from the track infos; without
								// it, from the node's groups.
								if ((node.getFlags2() & 0x01000000) != 0) {
									Integer groupIndex = ((TrackInfo) node.getIndexCounts().get((int)boneIndex)).getMatrixSlot();
									TrackEntry ownerEntry = ((TrackInfo) node.getIndexCounts().get((int)boneIndex)).getAnimation();
									if (((TrackInfo) node.getIndexCounts().get((int)boneIndex)).getMeta() != null) {
										// tmpMatrixA is static and keeps what the previous bone
										// left there, so hasMatrix tells whether this bone set it.
										hasMatrix = true;
										tmpMatrixA.set(((TrackInfo) node.getIndexCounts().get((int)boneIndex)).getMeta());
									}
									
									// && binds tighter than ||, so this applies when the slot is
									// -1 or the owner is a SceneObject carrying 0x01000000. It
									// replaces any meta matrix loaded above.
									if (groupIndex.equals(-1) || ownerEntry != null && ownerEntry.getDecoder() != null && ownerEntry.getDecoder() instanceof SceneObject && (((SceneObject)ownerEntry.getDecoder()).getFlags2() & 0x01000000) != 0) {
										hasMatrix = true;
										if (ownerEntry != null && ownerEntry.getDecoder() != null) {
											Matrix4.invertInto(tmpMatrixC, node.getTransformA());
											// tmpMatrixA becomes the owner's transformA composed
											// with the inverse of node's transformA.
											Matrix4.compose(tmpMatrixA, ((SceneObject)ownerEntry.getDecoder()).getTransformA(), tmpMatrixC);
										} else {
											tmpMatrixA.set(Matrix4.identity());
										}
									}
														
								} else if (node.getGroups() != null && node.getGroups().size() > boneIndex) {
									if (node.getGroups().get((int)boneIndex) != null) {
										hasMatrix = true;
										tmpMatrixA.set((Matrix4) node.getGroups().get((int)boneIndex));
									}
								}
									
								if (hasMatrix) {
									/* 
									 * out = compose(bone, tmpMatrixA); when the byte above the low byte
									 * of links is non-negative, the bone's m00, m10, m20 and translation x
									 * are negated for the compose and restored afterwards.
									 */
									boolean flag =  (byte) (node.getLinks()>>8) >= 0 ? false : true;
									
									Matrix4 out = tmpMatrixB;
									Matrix4 left = tmpMatrixA;
									Matrix4 right = mesh.getBones()[bones - 1];
									
									// Example: links 0x8000 gives byte -128 and the direct
									// compose; links 0x0100 gives byte 1 and the negated path.
									if (flag) {
										Matrix4.compose(out, right, left);
									} else {
										// The mesh's own bone matrix is changed for the duration
										// of the compose; negating twice flips only the sign, so
										// the values return exactly.
										mesh.getBones()[bones - 1].setM00(-mesh.getBones()[bones - 1].getM00());
										mesh.getBones()[bones - 1].setM10(-mesh.getBones()[bones - 1].getM10());
										mesh.getBones()[bones - 1].setM20(-mesh.getBones()[bones - 1].getM20());
										mesh.getBones()[bones - 1].getTranslation().setX(-mesh.getBones()[bones - 1].getTranslation().getX());
										Matrix4.compose(out, right, left);
										mesh.getBones()[bones - 1].setM00(-mesh.getBones()[bones - 1].getM00());
										mesh.getBones()[bones - 1].setM10(-mesh.getBones()[bones - 1].getM10());
										mesh.getBones()[bones - 1].setM20(-mesh.getBones()[bones - 1].getM20());
										mesh.getBones()[bones - 1].getTranslation().setX(-mesh.getBones()[bones - 1].getTranslation().getX());
									}
								
									accumulateWeights(mesh, bones, deformed, tmpMatrixB, vertices);
									
								} else {
								
									// With no matrix, identity adds each vertex unchanged, scaled
									// by its weight.
									tmpMatrixB.set(Matrix4.identity());
									accumulateWeights(mesh, bones, deformed, tmpMatrixB, vertices);
								}
							
							} else {
									
								tmpMatrixB.set(Matrix4.identity());
								accumulateWeights(mesh, bones, deformed, tmpMatrixB, vertices);
							}	
							bones--;
						}
					}
					// Returns true even when every bone was skipped.
					return true;
				}
			}
		} else {
			return false;
		}
	}

	/*
	 * Looks up the group matrix of a bone id through the emitter's entry list.
	 */
	public static Matrix4 getBoneMatrix(SceneObject node, int boneId) {
		SceneObject owner = node;
		int slot = boneId;
		TableEntry tableEntry;
		EntryList entryList;
		Integer index;
		// owner is the same object as node.
		if ((node.getEmitterRef() != null && owner.getEmitterRef().getDecoder() != null && owner.getEmitterRef().getDecoder() instanceof TableEntry)){
			tableEntry = (TableEntry) node.getEmitterRef().getDecoder();
			if ((entryList = tableEntry.getFlags()) == null) {
				return null;
			} else if ((index = entryList.indexOf(slot)) == null) {
				return null;
			} else {
				ArrayList groups;
				if ((groups = node.getGroups()) != null && groups.size() > index) {
					return (Matrix4) groups.get(index);
				} else {
					return null;
				}
			}
		}
		return null;
	}

	/*
	 * Computes the node's transform relative to the target into out, then sets
	 * the node's transform to out composed with the target's transform.
	 */
	@SuppressWarnings("unused")
	public static void computeBoneTransform(SceneObject node, SceneObject target, Matrix4 out, boolean flag) {
		// target is read without a check, so it must be non-null.
		SceneObject cur = target;
		SceneObject refTarget = null;
		Matrix4 targetTransform = cur.getTransformA();
		Matrix4.extractScale(tmpPoint, targetTransform);
		if (node != null && node.getTransformD() != null) {
			if (node.getRefA() != null && node.getRefA().getDecoder() != null) {
				if (node.getRefA().getDecoder() instanceof SceneObject) {
					refTarget = (SceneObject) node.getRefA().getDecoder();
				}
			}
		}
		// refTarget stays null unless node has transformD and a SceneObject refA; a null never
		// matches the non-null target.
		if (refTarget == target) {
			out.set(node.getTransformD());
		} else if (node != null && node.getTransformD() != null && node.getRefA() != null && node.getRefA().getDecoder() != null && node.getRefA().getDecoder() instanceof SceneObject && (node.getFlags2() & 0x00400000) != 0) {
			Matrix4 boneMatrix;
			// The bone matrix is found in the target's emitter table by the referenced object's
			// track id. If there is none, the method returns with out and node unchanged.
			if ((boneMatrix = getBoneMatrix(cur, ((SceneObject)node.getRefA().getDecoder()).getTrackId().intValue())) != null) {
				Matrix4.extractScale(tmpScale, boneMatrix);
				Matrix4.extractScale(tmpVector, node.getTransformD());
				// Example: bone scale (2,2,2) and transformD scale (1,3,1) give (2,6,2).
				// Orthonormalize removes the composed scale, and this product is applied in its
				// place.
				tmpScale.setX(tmpScale.getX() * tmpVector.getX());
				tmpScale.setY(tmpScale.getY() * tmpVector.getY());
				tmpScale.setZ(tmpScale.getZ() * tmpVector.getZ());
				Matrix4.compose(out, node.getTransformD(), boneMatrix);
				Matrix4.orthonormalize(out);
				Matrix4.applyScale(out, tmpScale);
			} else {
				return;
			}
		} else {
			// Also reached when bit 0x00400000 is clear or no SceneObject reference exists.
			Matrix4.invertInto(tmpMatrixD, cur.getTransformA());
			Matrix4.compose(out, tmpMatrixD, node.getTransformA());
		}
		Matrix4.compose(node.getTransformA(), out, targetTransform);
		// Bit 0x8 of the resulting transform's flags asks for re-orthonormalization.
		if ((node.getTransformA().getFlags() & 0x00000008) != 0) {
				Matrix4.orthonormalize(node.getTransformA());
		}	
	}
}
