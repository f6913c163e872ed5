/*
 * Reads or writes a length-prefixed array of ints, each nonzero one naming a SceneObject entry
 * that is registered with the loader. Reading stores the raw ints and the created entries in
 * parallel lists, with null placeholders for zeros. Writing emits the stored ints in the same
 * order inside a writer block and re-registers the stored entries, so a read must precede a write.
 * getFlags exposes the entry list and addEntry extends it.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import java.util.ArrayList;
import java.util.TreeMap;

public class EntryCollection extends BaseTrackDecoder implements TrackDecoder {
	private Long length = 0L;
	/**
	 * rawIds and entryRefs keep one slot per int read, zeros included, so one index finds both
	 * while writing; ids holds only nonzero values from the latest pass, plus any added through
	 * addEntry.
	 */
	private ArrayList ids, entries, rawIds, entryRefs;	
	{
		this.ids = new ArrayList();
		this.entries = new ArrayList();
		this.rawIds = new ArrayList();
		this.entryRefs = new ArrayList();
	}
	
	public final boolean addEntry(TrackEntry obj) {
		if (obj == null) return false;
		this.ids.add(obj.getTrackId());
		this.entries.add(obj);
		return true;
	}
	public final java.util.ArrayList getFlags() {
		TreeMap item;
		java.util.ArrayList flags = new java.util.ArrayList();
		for (Object obj : this.entries) {
			final TrackEntry entry = (TrackEntry) obj;
			if (entry != null && entry.getDecoder() != null) {
				item = new TreeMap();
				item.put(entry.getTrackId(), entry);
				flags.add(item);
			}
		}
		return flags;
	}

	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!(super.decode(loader, compressed, writing))) return false;
		this.ids.clear();
		if (!(writing)) {
			this.entries.clear();
			this.rawIds.clear();
			this.entryRefs.clear();
		}
		int value, i;
		if (!(writing)) {
			this.length = this.readLength();
			if (this.length == null) return false;
			// Each element is a 4-byte int, so a length not divisible by 4 is rejected; e.g. 12
			// gives 3 elements.
			if ((this.length % 4) != 0) return false;
			i = (int)(this.length / 4);
		} else {
			i = this.rawIds.size();
			this.writer.beginBlock();
		}
		while (i-- > 0) {
			if (!(writing)) {
				value = this.bits.readInt(false);
				this.rawIds.add(value);
			} else {
				// i counts down, so size - i - 1 walks forward: with 3 ids, i goes 2, 1, 0 and the
				// index goes 0, 1, 2.
				value = (Integer)this.rawIds.get(this.rawIds.size() - i - 1);
				this.writer.writeInt(value);
			}
			if (value != 0) {
				TrackEntry item;
				if (!(writing)) {
					item = new TrackEntry(value, SceneObject.class);
					this.entries.add(item);
					this.entryRefs.add(item);
				} else {
					item = (TrackEntry)this.entryRefs.get(this.rawIds.size() - i - 1);
				}
				loader.addEntry(item);
				this.ids.add(value);
			} else if (!(writing)) {
				this.entries.add(null);
				this.entryRefs.add(null);
			}
		}
		if (writing) this.writer.endBlock();
		return true;
	}
}
