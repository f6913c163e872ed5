/*
 * Reads an event record after the base part and keeps none of its fields on the instance. Its
 * lasting effect is on the loader: the texture ID read second is put into the loader's resource
 * index when missing.
 */
package app.anim.modifiers;

import Common.data.Vector3;
import anim.track.BaseTrackDecoder;
import anim.track.TextureElem;
import anim.track.TrackDecoder;
import anim.track.TrackLoader;

/**
 * Reads a fixed record and registers its texture ID with the loader's
 * resource index when the index does not hold it yet.
 */
public final class EventModifier extends BaseTrackDecoder implements TrackDecoder {

    @Override
    public final boolean decode(TrackLoader loader, Boolean compressed, Boolean writing) {
        if (!super.decode(loader, compressed, writing)) return false;
        Integer duration = bits.readInt(false);
        // textureId is the only value used after the reads; it drives the resource registration at
        // the end.
        Integer textureId = bits.readInt(false);
        Float weightA = bits.readFloat(false);
        Float weightB = bits.readFloat(false);
        Integer flags = bits.readInt(false);
        Float scale = bits.readFloat(false);
        Integer color = bits.readInt(false);
        Float intensity = bits.readFloat(false);
        Vector3 offset = new Vector3(); offset.read(bits);
        Float angle = bits.readFloat(false);
        Integer layer = bits.readInt(false);
        // The trailing byte is read only to move past it.
        bits.readByte(false);
        // The containsResource check keeps a texture ID that several events share from being added
        // twice; a null index skips registration entirely.
        if (loader.getResourceIndex() != null && !loader.getResourceIndex().containsResource(textureId)) loader.getResourceIndex().addResource(new TextureElem(textureId));
        return true;
    }
}
