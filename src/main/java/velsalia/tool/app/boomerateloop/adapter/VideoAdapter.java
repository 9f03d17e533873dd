/*
 * Binds a list of file paths to RecyclerView items. Each bind reads the path at its position,
 * shows the file name and decodes a MINI_KIND thumbnail from the video. A click goes from the
 * holder to the listener with the holder's current adapter position, which the caller maps back to
 * its own list.
 */
package velsalia.tool.app.boomerateloop.adapter;

import android.content.Context;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import velsalia.video.maker.forandroidfreemakevideo.R;

import java.io.File;
import java.util.ArrayList;

/**
 * One item per saved video: its thumbnail and file name. A tap reports the item's position.
 */
public final class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoHolder> {

    public interface VideoItemListener {
        void onVideoClick(int position);
    }

    private final Context context;
    /**
     * The list is stored as given, not copied. Changes the caller makes to it show up once the
     * adapter is notified.
     */
    private final ArrayList<String> paths;
    private final VideoItemListener listener;

    public VideoAdapter(Context context, ArrayList<String> paths, VideoItemListener listener) {
        this.context = context;
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoHolder holder, int position) {
        String path = paths.get(position);
        holder.name.setText(new File(path).getName());
        // The thumbnail is decoded on the main thread at every bind. createVideoThumbnail returns
        // null for a file it cannot read, which leaves the image empty.
        holder.thumb.setImageBitmap(ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
    }

    final class VideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView name;

        VideoHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.ivThumb);
            name = (TextView) itemView.findViewById(R.id.tvName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout change is
            // pending, and that value reaches the listener unchanged.
            listener.onVideoClick(getAdapterPosition());
        }
    }
}
