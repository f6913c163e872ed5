/*
 * Reads and writes one triangle record: three vertex ids and three UV ids as shorts, then two
 * ints, in that fixed order. read fills all eight fields and reports success only if every read
 * returned a value. write emits the fields in the same order, so a record that is read and then
 * written keeps its layout.
 */
package Common.data;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Logger;

public final class GeometryTriangleData extends Logger {
	private Short vertex1Id;
	private Short vertex2Id;
	private Short vertex3Id;
	private Short uv1Id;
	private Short uv2Id;
	private Short uv3Id;
	private Integer unk1;
	private Integer unk2;
	
	public final Short getVertex1Id() {
		return vertex1Id;
	}
	
	public final Short getVertex2Id() {
		return vertex2Id;
	}
	
	public final Short getVertex3Id() {
		return vertex3Id;
	}
	
	public final Short getUv1Id() {
		return uv1Id;
	}
	
	public final Short getUv2Id() {
		return uv2Id;
	}
	
	public final Short getUv3Id() {
		return uv3Id;
	}
	
	public final boolean read(BinaryReader file) {
		// read vertex info
		vertex1Id = file.readShort(false);
		vertex2Id = file.readShort(false);
		vertex3Id = file.readShort(false);
		
		// read UV info
		uv1Id = file.readShort(false);
		uv2Id = file.readShort(false);
		uv3Id = file.readShort(false);
		// The two ints have no getters and are used only by write and toString.
		unk1 = file.readInt(false);
		unk2 = file.readInt(false);

		// All eight reads run before this check, so a failed record can leave a mix of values and
		// nulls in the fields.
		if(vertex1Id == null || vertex2Id == null || vertex3Id == null || uv1Id == null || uv2Id == null || uv3Id == null || unk1 == null || unk2 == null) return false;
		else return true;
	}
	
	/**
	 * Writes the fields in the order read takes them.
	 */
	public final void write(BinaryWriter file) {
		file.writeShort(vertex1Id);
		file.writeShort(vertex2Id);
		file.writeShort(vertex3Id);
		file.writeShort(uv1Id);
		file.writeShort(uv2Id);
		file.writeShort(uv3Id);
		file.writeInt(unk1);
		file.writeInt(unk2);
	}
	
	@Override
	public final String toString() {
		return new StringBuilder("GeometryTriangleData: vertex1ID: ")
		.append(vertex1Id)
		.append(", vertex2ID: ")
		.append(vertex2Id)
		.append(", vertex3ID:")
		.append(vertex3Id)
		.append(", uv1ID: ")
		.append(uv1Id)
		.append(", uv2ID: ")
		.append(uv2Id)
		.append(", uv3ID: ")
		.append(uv3Id)
		.append(", unk1: ")
		.append(unk1)
		.append(", unk2: ")
		.append(unk2)
		.toString();
	}
}
