package org.videolan.vlc.gui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import fm.whistle.remote.R;

/**
 * The media switcher of the mini player bar: cover, title and artist on one row.
 */
public class HeaderMediaSwitcher extends AudioMediaSwitcher {

    public HeaderMediaSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addMediaView(LayoutInflater inflater, String title, String artist, String artUrl) {
        View v = inflater.inflate(R.layout.audio_media_switcher_item, this, false);
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.artist)).setText(artist);
        // No cover keeps the placeholder of the layout.
        if (artUrl != null)
            ((SimpleDraweeView) v.findViewById(R.id.cover)).setImageURI(Uri.parse(artUrl));
        addView(v);
    }
}
