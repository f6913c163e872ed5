package solranex.animation;

import Common.data.BoneTransform;
import Common.data.ElementList;

import java.util.ArrayList;

public final class NodeGrid {
	
	/*
	 * Element lists bucketed by the bit pattern of a float key (16384 buckets).
	 */
	private ElementList[] nodeSlots = new ElementList[16384];
	
	@SuppressWarnings("unchecked")
	public final void clearNodes() {
		for (int i = 0; i < nodeSlots.length; i++) {
			nodeSlots[i] = null;
		}
	}
	
	public final ElementList[] getNodeSlots() {
		return nodeSlots;
	}
	
	/*
	 * Clamps the key to zero, picks its bucket from the float's bits shifted
	 * right by 17 and inserts a new element at the head of that bucket's list.
	 * Returns null when the key falls outside the grid or the list is missing.
	 */
	@SuppressWarnings("unchecked")
	public final BoneTransform addNode(float value) {
		
		if (value <= 0) {value = 0;}
		
		// A non-negative float's bits increase with its value, so shifting right by 17 keeps the
		// exponent and top 6 mantissa bits, and buckets follow key order. For example 1.0f
		// (0x3F800000) goes to slot 8128.
		int slot = (int) ((Float.floatToIntBits(value)) >> 0x11);
		
		// Keys of 2^64 and above land in slot 16384 or higher and are rejected.
		if (slot >= 0x4000) {return null;}
		
		if (nodeSlots[slot] == null) {nodeSlots[slot] = new ElementList();}
		
		ArrayList elements;
		
		if ((elements = nodeSlots[slot].getItems()) == null) {
			System.out.println("addNode: BUG: zlist node elem is null");
			return null;
		}
		
		BoneTransform node;
		
		node = new BoneTransform();
		
		// Inserting at the head makes the newest element come first within its bucket.
		elements.add(0, node);
		
		return node;
		
	}
}
