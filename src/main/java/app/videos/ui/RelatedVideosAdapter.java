/*
 * Feeds a RecyclerView list of related videos in which null entries in the list mark banner slots.
 * getItemViewType returns 1 for a null element and 0 otherwise. onBindViewHolder uses that type to
 * show either the content block or the banner block of the same row layout, and fills banners
 * through the ApiClient built from the constructor's context. clear and addItems change the
 * caller's list in place and then send the matching change notifications, and row taps are passed
 * on to the OnVideoClickListener.
 */
package app.videos.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import app.video.UiUtils;
import utils.ApiClient;
import models.VideoItem;
import com.squareup.picasso.Callback;

import java.util.List;

public class RelatedVideosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is kept and changed directly, so the caller and this adapter share one
     * list; null elements are banner placeholders.
     */
    List<VideoItem> items;
    OnVideoClickListener listener;
    ApiClient adHelper;

    public RelatedVideosAdapter(List<VideoItem> items, Context context, OnVideoClickListener listener) {
        this.items = items;
        this.listener = listener;
        // One ApiClient is built per adapter and reused for every banner row it binds.
        adHelper = new ApiClient(context);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<VideoItem> moreItems) {
        // The old size is the first new position: with 10 items and 4 added, positions 10 to 13
        // are announced as inserted and the existing rows are not rebound.
        int previousSize = getItemCount();
        int newItemsCount = moreItems.size();
        items.addAll(moreItems);
        notifyItemRangeInserted(previousSize, newItemsCount);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Both branches cast to RelatedViewHolder because onCreateViewHolder builds that same
        // holder for either view type.
        if (getItemViewType(position) == 0) {
            final RelatedViewHolder viewHolder = (RelatedViewHolder) holder;
            final VideoItem item = items.get(position);

            // Visibility is set on every bind because a recycled holder may last have shown a
            // banner.
            viewHolder.content.setVisibility(View.VISIBLE);
            viewHolder.banner.setVisibility(View.GONE);

            viewHolder.title.setText(item.getTitle());
            String views = UiUtils.formatCount(item.getViews()) ;
            String downloadCount = UiUtils.formatCount(item.getDownloads());
            viewHolder.views.setText(views);
            viewHolder.downloads.setText(downloadCount);

            Picasso.get().load(item.getImage()).fit().centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(viewHolder.cover, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {
                            // The progress bar is hidden only when the cover fails to load; a
                            // successful load leaves it as it was.
                            viewHolder.progressBar.setVisibility(View.GONE);
                        }
                    });

            viewHolder.itemView.setOnClickListener(v->notifyVideoClick(item, v));
        } else {
            final RelatedViewHolder viewHolder = (RelatedViewHolder) holder;

            viewHolder.content.setVisibility(View.GONE);
            viewHolder.banner.setVisibility(View.VISIBLE);

            // A banner load is started each time a banner row is bound, including when a recycled
            // holder is bound again.
            adHelper.loadBanner(viewHolder.banner);
        }

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new RelatedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_related, parent, false));
        } else {
            return new RelatedViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_related, parent, false));
        }
    }

    private void notifyVideoClick(VideoItem item, View v) {
        listener.onVideoClick(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A null element gives type 1 (banner) and any other element gives type 0 (video).
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) {
            return 1;
        }
        return 0;
    }


    public interface OnVideoClickListener {
        void onVideoClick(VideoItem item);
    }

    /**
     * One holder covers both row kinds; the bind step toggles between the content and banner
     * containers.
     */
    public static class RelatedViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView cover;
        TextView title;
        TextView views;
        TextView downloads;

        LinearLayout content;
        LinearLayout banner;
        ProgressBar progressBar;

        public RelatedViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.item_related_cover);
            title = itemView.findViewById(R.id.item_related_title);
            views = itemView.findViewById(R.id.item_related_views);
            downloads = itemView.findViewById(R.id.item_related_downloads);

            content = itemView.findViewById(R.id.item_video_content);
            banner = itemView.findViewById(R.id.item_video_banner);
            progressBar = itemView.findViewById(R.id.item_related_progress);
        }
    }
}
