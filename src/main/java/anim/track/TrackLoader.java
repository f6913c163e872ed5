/*
 * Loads one track from a BigArchive, decodes it with a decoder chosen by the tag in the track id,
 * and can drive a queue of TrackEntry decoders. The constructor classifies the id, reads the
 * entry's length-prefixed bytes, unpacks them for types 1, 2, 4 and 5, and opens a BinaryReader
 * that decoders reach through getBits, alongside the shared writer. decode dispatches on the type.
 * For any other type, the queue is started only when the id is the archive's first file index, and
 * processAll then drains it, applying the skip list, reusing cached decoders and collecting
 * SceneObject results.
 */
package anim.track;

import Common.BinaryReader;
import Common.BinaryWriter;
import Common.Log;
import Common.Logger;
import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;

import app.bitstream.PairDecoder;
import app.bitstream.RecordHeader;
import app.bitstream.RecordReader;
import app.bitstream.SceneObject;
import app.zensafen.reader.BlockListReader;
import app.zensafen.reader.PartListReader;
import app.chunk.texture.TextureChunkDecoder;
import app.chunk.scan.TxgChunkReader;

import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.IndexedEntryMap;
import archive.big.IntegerFile;
import archive.big.KeyOffset;
import archive.big.ResourceIndex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.TreeMap;

public final class TrackLoader extends Logger {
   private byte[] data;
   private int trackId = 0;
   private int type = 0;
   private BigArchive archive = null;
   private IntegerFile skipList = null;
   private IdList scriptIds = null;
   private ResourceIndex resourceIndex = null;
   private BinaryReader bits = null;
   private BinaryWriter writer = null;
   /**
    * FIFO of pending entries. It exists only when the constructor saw an open archive, so addEntry
    * and hasPending rely on that.
    */
   private LinkedList queue = null;
   /**
    * Decoders by track id, created by processAll; repeatable entries are stored here, and later
    * entries with the same id reuse them.
    */
   private IndexedEntryMap cache = null;
   /**
    * True for every tagged id, type 3 included; when false, processAll reloads data for each
    * entry.
    */
   private Boolean compressed = Boolean.valueOf(false);
   private ArrayList elements;
   private String name = null;
   /**
    * Decoder from the last decode of type 1, 3 or 4, read back by the typed getters.
    */
   private Object recordReader = null;
   private Object partListReader = null;
   private Object blockListReader = null;

   private static boolean isValidType(int type) {
      // Types whose bytes loadTrack unpacks and that isSupportedTrack accepts; type 3 is excluded.
      switch(type) {
      case 1:
      case 2:
      case 4:
      case 5:
         return true;
      default:
         return false;
      }
   }

   public final byte[] loadBytes(int id) {
      KeyOffset entry = this.archive.getFileTable().findEntry(id);
      return BigArchive.readEntry(this.archive, this.archive.getFileTable().indexOfEntry(entry), true);
   }

   public static boolean isSupportedTrack(int id) {
      return isValidType(classifyTrack(id));
   }

   // The kind comes from the tag in the top byte and, for tag 255, the nibble at bits 20-23.
   public static int classifyTrack(int id) {
      if(!hasTrackTag(id)) {
         return 0;
      } else {
         // The nibble is masked to four bits, and >>> keeps the top byte unsigned. So id
         // 0xFF800010 gives tag 255, nibble 8 and type 2; 0xFD000000 gives type 5; an unknown
         // nibble under tag 255 gives -1.
         int subType = id >> 20 & 15;
         switch(id >>> 24) {
         case 253:
            return 5;
         case 254:
            return 4;
         case 255:
            switch(subType) {
            case 0:
               return 1;
            case 4:
               return 3;
            case 8:
               return 2;
            default:
               return -1;
            }
         default:
            return -1;
         }
      }
   }

   public static boolean hasTrackTag(int id) {
      switch(id >>> 24) {
      case 253:
      case 254:
      case 255:
         return true;
      default:
         return false;
      }
   }

   // Blocks of (raw size, stored size, data); a block stored smaller than its raw size is LZO-packed.
   public static byte[] decompress(byte[] packed) {
      BinaryReader reader = new BinaryReader(packed);
      lzo_uintp outLength = new lzo_uintp();
      ByteArrayOutputStream stream = new ByteArrayOutputStream();

      Integer rawSize;
      Integer storedSize;
      // Runs while at least two bytes remain; empty input returns an empty array.
      while(!(reader.getLength() - 1L <= reader.getPosition())) {
         rawSize = reader.readInt(false);
         storedSize = reader.readInt(false);
         if(rawSize == null || storedSize == null) {
            return null;
         }

         // A zero raw size ends the stream early, returning what was gathered so far.
         if(rawSize.intValue() == 0) {
            break;
         }

         if(rawSize.intValue() < 0 || storedSize.intValue() < 0) {
            return null;
         }

         byte[] stored;
         if((stored = reader.readBytes(storedSize.intValue(), false)) == null) {
            return null;
         }

         byte[] block;
         // A block stored at or above its raw size is copied as it is. A block with raw size 4096
         // and stored size 1200 is LZO-unpacked into a 4096-byte buffer.
         if(storedSize.intValue() >= rawSize.intValue()) {
            block = stored;
         } else {
            block = new byte[rawSize.intValue()];
            outLength.value = 0;
            if(LzoDecompressor1x.decompress(stored, 0, storedSize.intValue(), block, 0, outLength, null) < 0) {
               return null;
            }
         }

         try {
            // The catch only satisfies OutputStream's signature; ByteArrayOutputStream does not
            // throw here.
            stream.write(block);
         } catch (IOException ignored) {
         }
      }

      return stream.toByteArray();
   }

   public final File getFile() {
      return this.archive.getFile();
   }

   public final int getTrackId() {
      return this.trackId;
   }

   public final void setName(String name) {
      this.name = name;
   }

   private boolean loadTrack(int id) {
      // Overwrites type, data and bits, so after processAll reloads for a queued entry, the
      // loader's reader and type describe that entry.
      this.type = classifyTrack(id);
      KeyOffset entry;
      if((entry = this.archive.getFileTable().findEntry(id)) == null) {
         return false;
      } else {
         long offset = entry.getOffset();
         if((this.data = this.archive.readLengthPrefixed(offset)) == null) {
            return false;
         } else {
            // Type 3 fails isValidType, so its bytes are kept as read.
            if(isValidType(this.type)) {
               this.data = decompress(this.data);
            }

            if(this.data != null) {
               this.bits = new BinaryReader(this.data);
            }

            return this.data != null;
         }
      }
   }

   public TrackLoader(Integer trackId, BigArchive archive, IntegerFile skipList, IdList scriptIds, ResourceIndex resourceIndex) {
      // With a null or closed archive nothing is set: data and queue stay null, so hasData is
      // false and decode returns false.
      if(archive != null && archive.isOpen()) {
         this.archive = archive;
         this.skipList = skipList;
         this.scriptIds = scriptIds;
         this.resourceIndex = resourceIndex;
         this.queue = new LinkedList();
         this.type = classifyTrack(trackId.intValue());
         this.compressed = Boolean.valueOf(this.type != 0);
         if(!this.loadTrack(trackId.intValue())) {
            // On a failed load, the archive and the two lookup objects are dropped and trackId
            // stays 0; skipList and queue are kept.
            this.archive = null;
            this.scriptIds = null;
            this.resourceIndex = null;
         } else {
            this.trackId = trackId.intValue();
            this.writer = new BinaryWriter();
         }
      }
   }

   public final boolean hasData() {
      return this.data != null;
   }

   public final RecordHeader getRecordHeader() {
      // These getters return null unless data is loaded and the type matches. Call decode first,
      // since the reader fields stay null until it runs.
      return !this.hasData() || this.type != 1?null:((RecordReader)this.recordReader).getFlags();
   }

   public final ArrayList getEntries() {
      return !this.hasData() || this.type != 1?null:((RecordReader)this.recordReader).getPropertyLists();
   }

   public final PartListReader getPartListReader() {
      return !this.hasData() || this.type != 3?null:(PartListReader)this.partListReader;
   }

   public final BlockListReader getBlockListReader() {
      return !this.hasData() || this.type != 4?null:(BlockListReader)this.blockListReader;
   }

   public final boolean decode() {
      if(!this.hasData()) {
         return false;
      } else if(!this.bits.isOpen()) {
         return false;
      } else {
         boolean result = false;
         // Every decoder runs with writing false; types 2 and 5 keep no reference to their
         // decoder.
         switch(this.type) {
         case 1:
            this.recordReader = new RecordReader();
            result = ((TrackDecoder)this.recordReader).decode(this, this.compressed, Boolean.valueOf(false));
            break;
         case 2:
            result = new TextureChunkDecoder().decode(this, this.compressed, Boolean.valueOf(false));
            break;
         case 3:
            this.partListReader = new PartListReader();
            result = ((TrackDecoder)this.partListReader).decode(this, this.compressed, Boolean.valueOf(false));
            break;
         case 4:
            this.blockListReader = new BlockListReader();
            result = ((TrackDecoder)this.blockListReader).decode(this, this.compressed, Boolean.valueOf(false));
            break;
         case 5:
            result = new TxgChunkReader().decode(this, this.compressed, Boolean.valueOf(false));
            break;
         default:
            // Types 0 and -1 reach here. Only the archive's first file index is decoded: the queue
            // is cleared, seeded with a PairDecoder entry and drained. Any other id returns false.
            if(this.archive != null && this.archive.isOpen() && this.archive.getFirstFileIndex().intValue() != -1 && this.trackId == this.archive.getFirstFileIndex().intValue()) {
               if(this.queue != null) {
                  this.queue.clear();
               }

               this.addEntry(new TrackEntry(this.trackId, PairDecoder.class));
               result = this.processAll(Boolean.valueOf(false));
            }
         }

         return result;
      }
   }

   public final IndexedEntryMap getCache() {
      return this.cache;
   }

   public final Boolean clearCache() {
      if(this.cache != null) {
         this.cache.clear();
      }

      return Boolean.valueOf(true);
   }

   public final boolean removeCached(Integer id) {
      return this.cache != null?this.cache.remove(id):false;
   }

   public final boolean processAll(Boolean writing) {
      // The skip list applies only once it is loaded, and never to the track id that Log reports
      // as unskipped.
      boolean skipLoaded = this.trackId != Log.getUnskippedTrackId() && this.skipList != null && this.skipList.isLoaded();
      boolean result = false;
      if(this.elements == null) {
         this.elements = new ArrayList();
      }

      if(this.cache == null) {
         this.cache = new IndexedEntryMap();
      }

      while(this.hasPending()) {
         TrackEntry entry = this.pollEntry();
         // A skipped entry is marked done and counts as a success without decoding; a cached entry
         // takes the stored decoder, also without decoding.
         if(skipLoaded && this.skipList.contains(entry.getTrackId())) {
            entry.setDone(Boolean.valueOf(true));
            result = true;
         } else if(this.cache.containsKey(Integer.valueOf(entry.getTrackId()))) {
            entry.setDecoder(this.cache.get(Integer.valueOf(entry.getTrackId())));
            result = true;
         } else {
            // Uncompressed loaders load each entry's own bytes first, replacing the shared reader;
            // a failed load returns false at once.
            if(!this.compressed.booleanValue() && !this.loadTrack(entry.getTrackId())) {
               return false;
            }

            Object decoder;
            if((decoder = entry.getDecoder()) == null) {
               // If instantiation fails, the decoder stays null and the entry is dropped, leaving
               // result unchanged.
               entry.instantiate();
               decoder = entry.getDecoder();
            }

            if(decoder != null && decoder instanceof TrackDecoder) {
               ((TrackDecoder)decoder).setTrackId(Integer.valueOf(entry.getTrackId()));
               // A failed decode stops the loop and returns false, leaving later entries queued.
               // Entries added through addEntry while the loop runs are drained in this same call.
               if(!(result = ((TrackDecoder)decoder).decode(this, this.compressed, writing))) {
                  break;
               }

               if(entry.isRepeatable()) {
                  this.cache.put(Integer.valueOf(entry.getTrackId()), (TrackDecoder)decoder);
               }

               if(decoder instanceof SceneObject) {
                  TreeMap map;
                  (map = new TreeMap()).put(entry.getTrackId(), (SceneObject)decoder);
                  this.elements.add(map);
               }
            }
         }
      }

      // The result of the last entry handled; an empty queue gives false.
      return result;
   }

   public final BinaryReader getBits() {
      return this.bits;
   }

   public final BinaryWriter getWriter() {
      return this.writer;
   }

   public final IdList getScriptIds() {
      return this.scriptIds;
   }

   public final ResourceIndex getResourceIndex() {
      return this.resourceIndex;
   }

   public final void addEntry(TrackEntry entry) {
      // Entries join the tail and pollEntry takes from the head, so they run in the order they
      // were added.
      this.queue.offer(entry);
   }

   private TrackEntry pollEntry() {
      return (TrackEntry)this.queue.poll();
   }

   public final boolean hasPending() {
      return !this.queue.isEmpty();
   }
}
