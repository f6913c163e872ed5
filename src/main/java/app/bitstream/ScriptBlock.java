/*
 * Decodes a block list whose entries point at script blobs: decode skips an optional header int
 * and an optional .snk section, then readBlocks walks the entries. For each entry tagged .smd
 * whose id the loader doesn't yet know, the id is registered and a length-prefixed blob is read.
 * The blob's chunk list is then walked to its -1 terminator, validating chunk sizes, and nothing
 * from the blob is kept.
 */
package app.bitstream;

import Common.BinaryReader;
import Common.Log;
import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

import java.util.LinkedList;

public class ScriptBlock extends BaseTrackDecoder implements TrackDecoder {
    /**
     * Block ids this decoder has already read, so a repeated id is not read twice.
     */
    private LinkedList loadedIds = new LinkedList();

    private Boolean readBlocks(TrackLoader loader, Boolean compressed, Boolean writing) {
        Long length = readLength();
        // Compressed lists carry an explicit count; otherwise the count is the length over 4, so a
        // length of 32 gives 8.
        Integer count = compressed ? this.bits.readInt(false) : (int)(length / 4);
        if (count == 0) {
            return true;
        }
        for (int i = 0; i < count; i++) {
            Integer id = this.bits.readInt(false);
            String tag = this.bits.readTerminatedString(4, false, false);
            // Entries with id 0 or -1, another tag, or an id the loader already holds are skipped
            // without reading a blob.
            if (id != 0 && id != -1 && tag.equals(".smd") && !loader.getScriptIds().containsId(id)) {
                // Registering the id before reading stops the same blob from being read again by
                // later entries or by other decoders sharing the loader.
                loader.getScriptIds().addId(id);
                Integer blockId = id;
                Integer chunkSize = 0;
                ScriptBlock scriptBlock = this;
                Boolean success = Boolean.FALSE;
                if (scriptBlock.loadedIds.contains(blockId)) {
                    success = Boolean.TRUE;
                } else {
                    scriptBlock.loadedIds.add(blockId);
                    Long blockLength = scriptBlock.readLength();
                    // The length must fit in an int for the byte read below.
                    if (blockLength == null || blockLength < 0 || blockLength > Integer.MAX_VALUE) {
                        return Boolean.FALSE;
                    }
                    BinaryReader binaryReader = new BinaryReader(scriptBlock.bits.readBytes(blockLength.intValue(), false));
                    Integer version = binaryReader.readInt(false);
                    // Any version other than 1 leaves success false, which fails the whole list.
                    if (version == 1) {
                        binaryReader.readInt(false);
                        boolean chunksValid = true;
                        // Skip chunks until the -1 terminator
                        while (true) {
                            Long position = binaryReader.getPosition();
                            Integer chunkType;
                            if ((chunkType = binaryReader.readInt(false)) == -1) {
                                break;
                            }
                            chunkSize = binaryReader.readInt(false);
                            if (chunkSize == null || chunkSize < 0) {
                                chunksValid = false;
                                break;
                            }
                            binaryReader.readInt(false);
                            binaryReader.readInt(false);
                            // The chunk size excludes the 8-byte type and size header, so a chunk
                            // at offset 16 with size 12 puts the next chunk at offset 36.
                            binaryReader.seek(position + chunkSize + 8L);
                        }
                        binaryReader.close();
                        success = chunksValid;
                    }
                }
                if (!success) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) {
            return false;
        }
        if (!compressed) {
            this.bits.readInt(false);
        }
        String tag = this.bits.readTerminatedString(4, false, false);
        if (tag.equals(".snk")) {
            Long length = readLength();
            if (length == null) {
                return false;
            }
            long position = this.bits.getPosition();
            Log.mark();
            // Skip the .snk section before the block list
            while (this.bits.getPosition() - position < length) {
                this.bits.readInt(false);
                if (!compressed) {
                    this.bits.readInt(false);
                }
            }
            return readBlocks(loader, compressed, writing);
        }
        return readBlocks(loader, compressed, writing);
    }
}
