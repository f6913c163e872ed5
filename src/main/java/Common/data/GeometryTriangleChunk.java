/*
 * Reads a triangle chunk header of four ints and sizes fixed arrays for triangles and indices,
 * which callers then fill one entry at a time. read must come first, because before it both arrays
 * are null and addTriangle and addIndex store nothing. The counters record how many slots are
 * filled, and entries past the declared capacity are dropped rather than grown into. The chunk
 * also carries an enabled flag, true on construction, and a reference to its GeometryGroup.
 */
package Common.data;

import Common.BinaryReader;
import Common.Logger;

public final class GeometryTriangleChunk extends Logger {
	private Integer triangleNum;
	private Integer materialNum;
	private Integer unkNum1;
	private Integer indexNum;
	private GeometryTriangleData[] triangles;
	private int triangleCount;
	private MaterialInfo info;
	private Short[] indices;
	private int indexCount;
	private GeometryGroup group;
	private boolean enabled;
	
	public GeometryTriangleChunk() {
		enabled = true;
	}
	
	public final boolean isEnabled() {
		return enabled;
	}
	
	public final void setEnabled(boolean value) {
		enabled = value;
	}
	
	public final void addTriangle(GeometryTriangleData data) {
		// A null array means read has not yet succeeded, and a full array drops the extra
		// triangle. For example, with triangleNum 2 the third call returns without storing
		// anything.
		if(triangles == null || triangleCount == triangles.length) return;
		triangles[triangleCount++] = data;
	}
	
	/**
	 * Same drop rule as addTriangle, using the index array sized by indexNum.
	 */
	public final void addIndex(Short index) {
		if(indices == null || indexCount == indices.length) return;
		indices[indexCount++] = index;
	}
	
	public final void setGroup(GeometryGroup group) {
		this.group = group;
	}

	public final GeometryGroup getGroup() {
		return group;
	}
	
	public final Short[] getIndices() {
		return indices;
	}

	public final GeometryTriangleData[] getTriangles() {
		return triangles;
	}
	
	/**
	 * This is the number of slots filled so far, while getTriangleNum is the capacity read from
	 * the header.
	 */
	public final int getTriangleCount() {
		return triangleCount;
	}
	
	public final Integer getTriangleNum() {
		return triangleNum;
	}
	
	public final Integer getMaterialNum() {
		return materialNum;
	}
	
	public final Integer getUnkNum1() {
		return unkNum1;
	}
	
	public final Integer getIndexNum() {
		return indexNum;
	}
	
	public final MaterialInfo getInfo() {
		return info;
	}
	
	public final boolean read(BinaryReader file) {
		// read triangle number for this group
		triangleNum = file.readInt(false);
		materialNum = file.readInt(false);
		unkNum1 = file.readInt(false);
		indexNum = file.readInt(false);
		// Checked before the counts size the arrays, so a header cut short returns false.
		if(triangleNum == null || materialNum == null || unkNum1 == null || indexNum == null) return false;
		// A negative count from the header throws NegativeArraySizeException here.
		triangles = new GeometryTriangleData[triangleNum];
		triangleCount = 0;
		// A fresh MaterialInfo with both values unset, since read takes nothing for it from the
		// file.
		info = new MaterialInfo();
		indices = new Short[indexNum];
		indexCount = 0;

		return true;
	}
	
	@Override
	public final String toString() {
		// indexNum is printed under the label unkNum2.
		return new StringBuilder("GeometryTriangleChunk: triangleNum: ")
		.append(triangleNum)
		.append(", materialNum: ")
		.append(materialNum)
		.append(", unkNum1:")
		.append(unkNum1)
		.append(", unkNum2: ")
		.append(indexNum)
		.toString();
	}
}
