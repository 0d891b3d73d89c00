package com.garnelix.models;

import android.content.Context;

import com.garnelix.R;

/**
 * One entry of the player's subtitle list: a text track (its group, index within the group and
 * renderer) or the "off" entry that disables subtitles.
 */
public class GarnelixSubtitle {

    public String displayName;
    public int groupIndex;
    public int indexWithinGroup;
    public int renderIndex;
    /**
     * Only the context constructor sets it; the track indices then stay 0.
     */
    public boolean off = false;

    /**
     * The track id of an HLS rendition is "GROUP-ID:NAME"; the list shows the NAME part.
     */
    public GarnelixSubtitle(int groupIndex, int indexWithinGroup, int renderIndex, String id) {
        this.groupIndex = groupIndex;
        this.indexWithinGroup = indexWithinGroup;
        this.renderIndex = renderIndex;
        // With no colon indexOf gives -1, so the whole id is kept; "subs:English" gives "English".
        this.displayName = id != null ? id.substring(id.indexOf(':') + 1) : null;
    }

    public GarnelixSubtitle(Context context) {
        this.displayName = context.getString(R.string.subtitle_off);
        this.off = true;
    }
}
