/*
 * Shows a list of StatusItem objects as image cells in a RecyclerView. The list is the caller's
 * own and is kept by reference, so whoever refills it must call notifyDataSetChanged afterwards,
 * as StatusGridFragment.refresh does.
 */
package fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.CyraRel.status.VideoPlayerActivity;
import com.bumptech.glide.Glide;

import common.StatusItem;

import java.util.List;

/**
 * Grid of statuses (images, videos or saved files). Tapping one opens the status viewer with its
 * path and type.
 */
public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.StatusHolder> {

    public Context context;

    /**
     * Not copied: StatusGridFragment passes its shown list and refills it in place, so
     * getItemCount and binding always read its current contents.
     */
    private List<StatusItem> items;

    public StatusAdapter(Context context, List<StatusItem> items) {
        this.context = context;
        this.items = items;
    }

    class StatusHolder extends RecyclerView.ViewHolder {

        ImageView image;

        StatusHolder(View v) {
            super(v);
            image = v.findViewById(R.id.iv_status);
        }
    }

    @Override
    public StatusHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the cell itself; inflating against
        // parent still applies the layout's size parameters.
        return new StatusHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_status, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StatusHolder holder, int position) {
        StatusItem item = items.get(position);

        // The path is a file path or a content:// Uri string; for a video Glide shows a frame.
        Glide.with(context)
                .load(item.getPath())
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(holder.image);

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every type, image or video, goes to VideoPlayerActivity; only the "path" and
                // "type" extras describe the item.
                Intent intent = new Intent(context, VideoPlayerActivity.class);
                intent.putExtra("path", item.getPath());
                intent.putExtra("type", item.getType());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
