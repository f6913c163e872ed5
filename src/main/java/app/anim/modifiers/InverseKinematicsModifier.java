/*
 * Reads or writes an inverse-kinematics record of six ints and two floats after the base part. In
 * read and write modes alike, it then registers up to three chain IDs with the loader as
 * SceneObject entries, depending on the flags word.
 */
package app.anim.modifiers;

import anim.track.BaseTrackDecoder;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;

/**
 * Track decoder for the GAOInverseKinematics modifier.
 */
public final class InverseKinematicsModifier extends BaseTrackDecoder implements TrackDecoder {

    // ────────────────────────────── on-wire fields ──────────────────────────────
    private Integer modeId;
    private Integer chainA;
    private Integer chainB;
    private Float   ratioA;
    private Float   ratioB;
    private Integer chainC;
    private Integer ikFlags;

    // ──────────────────────────── core decode ───────────────────────────────────

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) return false;

        // modeId comes first on the wire and does not affect how the rest is handled.
        if (!writing) modeId = bits.readInt(false); else writer.writeInt(modeId);

        if (!writing) {
        chainA = bits.readInt(false);
        chainB = bits.readInt(false);
        ratioA = bits.readFloat(false);
        ratioB = bits.readFloat(false);
        chainC = bits.readInt(false);
        ikFlags  = bits.readInt(false);
        } else { writer.writeInt(chainA); writer.writeInt(chainB); writer.writeFloat(ratioA); writer.writeFloat(ratioB); writer.writeInt(chainC); writer.writeInt(ikFlags); }

        // The chain references are registered with the loader only while
        // bit 0x10 of the flags is clear.
        int flags = ikFlags & ~0x40;
        // Example: ikFlags 0x50 gives flags 0x10, so no entry is registered; ikFlags 0x40 gives
        // flags 0, so every valid chain is registered.
        if ((flags & 0x10) == 0) {
            // A chain value of 0 or -1 is treated as no reference and is not registered.
            if (chainA != 0 && chainA != -1) loader.addEntry(new TrackEntry(chainA, SceneObject.class));
            if (chainB != 0 && chainB != -1) loader.addEntry(new TrackEntry(chainB, SceneObject.class));
            if (chainC != 0 && chainC != -1) loader.addEntry(new TrackEntry(chainC, SceneObject.class));
        }

        return true;
    }

    /**
     * Returns a fixed name rather than any decoded value.
     */
    @Override
    public final String toString() { return "ModifierGAOInverseKinematics"; }
}
