/*
 * Immutable record of a saved photo's ids. getAttachment joins the owner and photo id into the
 * string form that a post attachment uses.
 */
package com.fenvitix.friend;

/** A photo saved by photos.saveWallPhoto. */
public class VKSaveInfo {
    public final int id;
    public final int albumId;
    public final int ownerId;

    public VKSaveInfo(int id, int albumId, int ownerId) {
        this.id = id;
        this.albumId = albumId;
        this.ownerId = ownerId;
    }

    /** The wall.post attachment naming this photo: photo[owner]_[id]. */
    public String getAttachment() {
        // Example: ownerId 42 and id 7 give "photo42_7", and ownerId -5 gives "photo-5_7".
        return "photo" + ownerId + "_" + id;
    }
}
