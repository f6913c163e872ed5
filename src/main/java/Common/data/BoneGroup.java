/*
 * Holds a bone group's count, two end points and an array of BoneInfo slots sized by that count.
 * The slots start null and are filled through the array that getItems hands out.
 */
package Common.data;

import Common.Logger;

public final class BoneGroup extends Logger {
	private Integer count; // unknown
	private Vector3 startPoint;
	private Vector3 endPoint;
	private BoneInfo[] items;
	
	public BoneGroup(Integer count, Vector3 startPoint, Vector3 endPoint) {
		this.count = count;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		// A null count throws when it is unboxed here, and a negative count throws
		// NegativeArraySizeException.
		items = new BoneInfo[count];
	}
	
	public final Integer getCount() {
		return count;
	}
	
	public final Vector3 getStartPoint() {
		return startPoint;
	}
	
	public final Vector3 getEndPoint() {
		return endPoint;
	}
	
	public final BoneInfo[] getItems() {
		return items;
	}
}
