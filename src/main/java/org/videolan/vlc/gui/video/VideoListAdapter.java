/*
 * Binds each video of the given list to a video_grid_card binding, with its formatted length and a
 * progress bar set to zero. The holder gets the two card actions, and both reach the player
 * through PlaybackService.getService(). Both do nothing when no service is running or the card has
 * lost its adapter position.
 */
package org.videolan.vlc.gui.video;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fm.whistle.PlaybackService;
import fm.whistle.remote.R;
import fm.whistle.whistle.databinding.VideoGridCardBinding;

import java.util.ArrayList;
import java.util.List;

import org.videolan.vlc.media.MediaWrapper;
import org.videolan.vlc.util.Strings;

/**
 * Grid of video cards (video_grid_card through VideoGridCardBinding). Tapping a card plays the
 * videos from that one on; its "more" button appends the video to the current queue.
 */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.ViewHolder> {
    // Variable ids VideoGridCardBinding.setVariable takes.
    private static final int VAR_HOLDER = 9;
    private static final int VAR_MAX = 12;
    private static final int VAR_MEDIA = 13;
    private static final int VAR_PROGRESS = 15;
    private static final int VAR_TIME = 23;

    /**
     * Kept by reference, so card positions are positions in the caller's list.
     */
    private final List<MediaWrapper> mVideos;

    public VideoListAdapter(List<MediaWrapper> videos) {
        mVideos = videos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_grid_card, parent, false);
        // The binding's root becomes the holder's itemView in the ViewHolder constructor.
        return new ViewHolder(VideoGridCardBinding.bind(v, null));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MediaWrapper media = mVideos.get(position);
        holder.binding.setVariable(VAR_HOLDER, holder);
        holder.binding.setVariable(VAR_MEDIA, media);
        // The length is in milliseconds and is shown as text.
        holder.binding.setVariable(VAR_TIME, Strings.millisToString(media.getLength()));
        // No playback position is kept per video, so the progress bar stays hidden (max 0).
        holder.binding.setVariable(VAR_MAX, 0);
        holder.binding.setVariable(VAR_PROGRESS, 0);
    }

    @Override
    public int getItemCount() {
        return mVideos.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final VideoGridCardBinding binding;

        ViewHolder(VideoGridCardBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void onClick(View v) {
            PlaybackService service = PlaybackService.getService();
            // getAdapterPosition returns NO_POSITION while a card is being removed or before
            // layout, and the check below keeps that value out of the list index.
            int position = getAdapterPosition();
            // The service receives its own copy of the whole list with the tapped card's index as
            // the start, so tapping the third card passes every video with start index 2.
            if (service != null && position != RecyclerView.NO_POSITION)
                service.load(new ArrayList<MediaWrapper>(mVideos), position);
        }

        public void onMoreClick() {
            PlaybackService service = PlaybackService.getService();
            int position = getAdapterPosition();
            // The video goes on the end of the list that getMedias returns, and no copy is made
            // here.
            if (service != null && position != RecyclerView.NO_POSITION)
                service.getMedias().add(mVideos.get(position));
        }
    }
}
