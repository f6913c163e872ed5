package app.anim.modifiers;

import Common.data.IntListHolder;
import Common.data.KeyframeData;
import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

import java.util.ArrayList;

/**
 * Track decoder for a group modifier.
 *
 * Callers read the decoded data through the getter methods.
 *
 * On-wire layout (read sequentially after base header):
 *
 *   [int]   header word               →  headerId
 *   [int]   group flags               →  flagsGroup
 *   [int]   group type ID             →  typeId
 *   [int]   child-group count         →  childCount
 *   [int]   point count               →  pointCount
 *
 *   repeat childCount times  (child groups):
 *     [int]      member count
 *     [int]      index, repeated member-count times
 *     [Vector3]  point, repeated member-count times
 *
 *   repeat pointCount times:
 *     [int]      value count
 *     [float]    min value
 *     [float]    max value
 *     [string]   64-byte label   (only when skipOptional is false)
 *     [int]      value, repeated value-count times
 */
public class GroupModifier extends BaseTrackDecoder implements TrackDecoder {

    // ────────────────────────────── on-wire fields ──────────────────────────────

    /** First header word. */
    private Integer headerId;

    /** Group flags (int32). */
    private Integer flagsGroup;

    /** Group type ID (int32). */
    private Integer typeId;

    /** Number of child group descriptors. */
    private Integer childCount;

    /** Number of point descriptors. */
    private Integer pointCount;

    /** Child groups — each entry has a list of indices and a parallel list of 3-D points. */
    private ArrayList<IntListHolder> children;

    /** Point descriptors — each holds a key, a value range, a label and a list of values. */
    private ArrayList<KeyframeData> points;

    // ─────────────────────────── copy (BaseElem contract) ───────────────────────

    /**
     * Returns a copy of this group modifier.
     * The list entries are copied through their own copy methods.
     */
    public final GroupModifier copy() {
        // Null lists stay null in the result; non-null lists are rebuilt from a copy of each
        // entry.
        GroupModifier result = new GroupModifier();
        result.setTrackId(getTrackId());
        result.headerId   = this.headerId;
        result.flagsGroup = this.flagsGroup;
        result.typeId     = this.typeId;
        if (this.children != null) result.children = children.stream()
            .collect(ArrayList::new, (list, child) -> list.add(child.copy()), ArrayList::addAll);
        if (this.points != null) result.points = points.stream()
            .collect(ArrayList::new, (list, point) -> list.add(point.copy()), ArrayList::addAll);
        // childCount and pointCount are copied as stored, even when they differ from the list
        // sizes.
        result.childCount = this.childCount;
        result.pointCount = this.pointCount;
        return result;
    }

    // ────────────────────────────── public getters ──────────────────────────────

    /** Returns the child-group descriptor list. */
    public final ArrayList getChildren() { return children; }

    /** Returns the point descriptor list. */
    public final ArrayList getPoints() { return points; }

    /** Returns the group type ID decoded from the stream. */
    public final Integer getTypeId() { return typeId; }

    /** Returns the raw child-group count. */
    public final Integer getChildCount() { return childCount; }

    /** Returns the raw point count. */
    public final Integer getPointCount() { return pointCount; }

    // ──────────────────────────── core decode ───────────────────────────────────

    @Override
    public final boolean decode(TrackLoader loader, Boolean skipOptional, Boolean writing) {
        if (!super.decode(loader, skipOptional, writing)) return false;

        // Fresh lists on every decode, so a second decode replaces earlier results instead of
        // appending to them.
        children = new ArrayList<IntListHolder>();
        points = new ArrayList<KeyframeData>();

        this.headerId = bits.readInt(false);
        flagsGroup = bits.readInt(false);
        typeId = bits.readInt(false);
        childCount = bits.readInt(false);
        pointCount = bits.readInt(false);
        // A zero or negative count skips the loop and leaves the list empty.
        for (int i = 0; i < childCount; i++) {
            IntListHolder child = new IntListHolder();
            Integer memberCount = bits.readInt(false);
            // The member count is stored as the child's index value.
            child.setIndex(memberCount);
            // All member indices come first, then the same number of vectors; a single failed
            // vector read aborts the whole decode.
            for (int j = 0; j < memberCount; j++) {
                Integer value = bits.readInt(false);
                child.getIndices().add(value);
            }
            for (int j = 0; j < memberCount; j++) {
                Vector3 v = new Vector3();
                if (!v.read(bits)) return false;
                child.getPoints().add(v);
            }
            children.add(child);
        }
        // Point descriptors follow only after every child group has been read.
        for (int i = 0; i < pointCount; i++) {
            KeyframeData point = new KeyframeData();
            // count is both the stored key and the number of ints read at the end of this entry.
            Integer count = bits.readInt(false);
            Float minValue = bits.readFloat(false);
            Float maxValue = bits.readFloat(false);
            point.setKey(count);
            point.setMinValue(minValue);
            point.setMaxValue(maxValue);
            // The 64-byte label sits between the range and the values; with skipOptional set the
            // values follow the max value directly.
            if (!skipOptional) { String label = bits.readFixedString(64, false); point.setLabel(label); }
            for (int j = 0; j < count; j++) {
                Integer value = bits.readInt(false);
                point.getValues().add(value);
            }
            points.add(point);
        }

        return true;
    }

}
