/*
 * Reads or writes a table record of two ints, plus two more ints in uncompressed data, and
 * registers the table id as an EntryList entry with the loader. Reading creates that entry;
 * writing reuses the one from the last read and writes the stored ints back through the writer.
 * getFlags returns the entry's decoded EntryList, or null at any missing step, and copy builds a
 * separate duplicate whose EntryList is deep-copied.
 */
package app.bitstream;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;

public class TableEntry extends BaseTrackDecoder implements TrackDecoder {
	private Long length = 0L;
	
	public final EntryList getFlags() {
		if (this.tableId == null) return null;
		if (this.entry == null) return null;
		if (this.entry.getDecoder() == null) return null;
		return (EntryList)this.entry.getDecoder();
	}
	private Integer tableId;
	private Integer tableRows;
	private Integer rowSize;
	private Integer rowCount;
	private TrackEntry entry;
	
	@Override
	public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
		if (!super.decode(loader, compressed, writing)) return false;
		if (!(writing)) {
			this.length = this.readLength();
		} else {
			this.writer.clear();
		}
		
		// start and end both begin at the current position; end is taken again after the fields
		// are read.
		long start, end = start = this.bits.getPosition();
		
		if (this.length == null) return false;
		
		if (!(writing)) {
			this.tableId = this.bits.readInt(false);
			this.tableRows = this.bits.readInt(false);
		} else {
			writer.writeInt(this.tableId);
			writer.writeInt(this.tableRows);
		}
		if (!(writing)) {
			this.entry = new TrackEntry(this.tableId, EntryList.class);
		}
		loader.addEntry(this.entry);
		if (!(compressed)) {
			if (!(writing)) {
				this.rowSize = this.bits.readInt(false);
				this.rowCount = this.bits.readInt(false);
			} else {
				this.writer.writeInt(this.rowSize);
				this.writer.writeInt(this.rowCount);
			}
		}
		end = this.bits.getPosition();
		// The consumed size is compared with the length only when reading compressed data.
		if (!(writing) && ((compressed) && this.length != end - start)) return false;
		if (writing) this.writer.finish();

		return true;
	}
	public final TableEntry copy() {
		TrackEntry e;
		
		TableEntry newEntry = new TableEntry();
		newEntry.length = this.length;
		newEntry.setTrackId(this.trackId);
		newEntry.tableId = this.tableId;
		newEntry.tableRows = this.tableRows;
		newEntry.rowSize = this.rowSize;
		newEntry.rowCount = this.rowCount;
		
		e = new TrackEntry(this.tableId, EntryList.class);
		e.setRepeatable(Boolean.FALSE);
		// copy dereferences entry, so it expects a prior read to have created it.
		if (this.entry.getDecoder() !=  null) {
			e.setDecoder(((EntryList)(this.entry.getDecoder())).copy());
		}
		newEntry.entry = e;
		return newEntry;			
	}
}
