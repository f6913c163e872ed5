/*
 * Reads or writes one int as the whole payload after the base part, with the writing flag choosing
 * the direction.
 */
package app.anim.codec;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

/**
 * Track decoder whose payload is a single int.
 */
public final class SingleIntCodec extends BaseTrackDecoder implements TrackDecoder {

    // ────────────────────────────── on-wire fields ──────────────────────────────
    private Integer valueId;

    // ──────────────────────────── core decode ───────────────────────────────────

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        // If the base part fails, valueId is neither read nor written, so a failed read leaves it
        // as it was.
        if (!super.decode(loader, compressed, writing)) return false;

        // In read mode valueId comes from bits; in write mode the same field goes to writer, so it
        // must already hold a value.
        if (!writing) valueId = bits.readInt(false); else writer.writeInt(valueId);

        return true;
    }

}
