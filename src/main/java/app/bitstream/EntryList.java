/*
 * Holds SceneObject entry ids read from a length-prefixed block, with an extra int per id in
 * uncompressed data kept in secondaryIndices. Reading rebuilds indices, secondaryIndices and
 * entries in parallel and registers every entry with the loader; writing emits the same ints
 * inside a writer block and re-registers the stored entries. copy gives a new instance with fresh
 * entries whose decoders are deep-copied through SceneObject.copy, and getFlags and indexOf query
 * the stored lists.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import java.util.ArrayList;
import java.util.TreeMap;

public class EntryList extends BaseTrackDecoder implements TrackDecoder {
	private ArrayList indices;
	private ArrayList secondaryIndices;
	private ArrayList entries;
	private Long length = 0L;
	
	public EntryList() {
		this.indices = new ArrayList();
		this.secondaryIndices = new ArrayList();
		this.entries = new ArrayList();
	}
	/**
	 * Wraps each entry whose decoder is a SceneObject in its own one-key map from track id to
	 * entry, skipping null and undecoded entries.
	 */
	public final java.util.ArrayList getFlags() {
		TreeMap item;
		java.util.ArrayList flags = new java.util.ArrayList();
		for (Object obj : this.entries) {
			final TrackEntry entry = (TrackEntry) obj;
			if (entry != null) {
				if (entry.getDecoder() != null) {
					Object u = entry.getDecoder();
					if (u instanceof SceneObject) {
						item = new TreeMap();
						item.put(entry.getTrackId(), entry);
						flags.add(item);
					}
				}
			}
		}
		return flags;
	}
	/**
	 * Returns the position of the first stored id equal to value, or null when none matches.
	 */
	public final Integer indexOf(final int value) {
		int i = 0;
		for (Object obj : this.indices) {
			final Integer entry = (Integer)obj;
			if (entry != null) {
				if (entry.equals(value)) return i;
			}
			i++;
		}
		return null;
	}

	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!super.decode(loader, compressed, writing)) return false;
		
		if (!(writing)) {
			this.length = this.readLength();
			this.indices.clear();
			this.secondaryIndices.clear();
			this.entries.clear();
		} else {
			this.writer.beginBlock();
		}
		
		long end, start = this.bits.getPosition();
		
		// A null length from readLength ends the call before any id is read.
		if (this.length == null) return false;
		
		if (!(writing)) {
			// Reading stops once the position reaches start plus the declared length; uncompressed
			// pairs take 8 bytes each, so a length of 16 yields two entries.
			while (bits.getPosition() < (start + this.length)) {
				int t1 = this.bits.readInt(false);
				TrackEntry entry = new TrackEntry(t1, SceneObject.class);
				loader.addEntry(entry);
				this.indices.add(t1);
				this.entries.add(entry);
				if (!(compressed)) {
					int t2 = this.bits.readInt(false);
					this.secondaryIndices.add(t2);
				}
			}
			end = this.bits.getPosition();
			// Only uncompressed data has its consumed size compared with the length.
			if (!(compressed) && this.length != end - start) return false;
		} else {
			for (int i = 0; i < this.indices.size(); i++) {
				writer.writeInt((Integer)this.indices.get(i));
				loader.addEntry((TrackEntry)this.entries.get(i));
				if (!(compressed)) {
					writer.writeInt((Integer)this.secondaryIndices.get(i));
				}
			}	
			this.writer.endBlock();		
		}
		return true;
		
	}
	public final EntryList copy() {
		EntryList swap = new EntryList();
		swap.setTrackId(this.trackId);
		swap.length = this.length;
		for (int i = 0; i < this.indices.size(); i++) {
			// Null entries stay null in the copy, so its positions still line up with indices.
			if (this.entries.get(i) != null) {
				TrackEntry entry2 = new TrackEntry(((TrackEntry)this.entries.get(i)).getTrackId(), SceneObject.class);
				entry2.setRepeatable(Boolean.FALSE);
				if (((TrackEntry)this.entries.get(i)).getDecoder() != null) {
					entry2.setDecoder(((SceneObject)((TrackEntry)this.entries.get(i)).getDecoder()).copy());
				}
				swap.entries.add(entry2);
			} else {
				swap.entries.add(null);
			}
			swap.indices.add(this.indices.get(i));
		}
		swap.secondaryIndices.addAll(this.secondaryIndices);
		return swap;
	}
}
