/*
 * Shows a grid of image Uris loaded with Picasso, each row with an image, a share button and a
 * delete button. The constructor builds an OnCategoryClickListener that handles the tags "share"
 * and "list", and hands it to a new ApiClient. Image and share clicks pass their current position
 * and one of those tags to adHelper.onQuoteAction. Delete clicks go straight to the caller's
 * deleteListener. removeItem edits the same uris list the adapter reads, which is the caller's
 * list as passed in, not a copy.
 */
package app.quotes;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.CyraRel.quotesdiary.MyCollectionDetail;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;

import listeners.OnCategoryClickListener;
import listeners.OnItemClickListener;
import utils.ApiClient;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.CollectionHolder> {

    public Context context;

    OnCategoryClickListener listener;

    private ArrayList<Uri> uris;
    public ApiClient adHelper;
    OnItemClickListener deleteListener;

    public ImageGridAdapter(Context ctx, ArrayList<Uri> uris, OnItemClickListener deleteListener) {
        // The action argument is a tag. "share" shares the uri at pos, and "list"
        // opens the detail screen with the whole list. Any other tag does nothing.
        this.listener = new OnCategoryClickListener() {
            @Override
            public void onCategoryClick(int pos, String action) {
                switch (action) {
                    case "share":
                        adHelper.shareImage(uris.get(pos), "");
                        break;
                    case "list":
                        Intent intent = new Intent(context, MyCollectionDetail.class);
                        intent.putExtra("pos", pos);
                        // Uri is Parcelable, so the whole list travels in the intent, and pos is
                        // the index of the tapped entry in it.
                        intent.putParcelableArrayListExtra("array", uris);
                        context.startActivity(intent);
                        break;
                }
            }
        };
        this.uris = uris;
        this.context = ctx;
        this.deleteListener = deleteListener;
        // context must be assigned before this line, because the field, not ctx, is passed to
        // ApiClient; the listener above also reads context and adHelper only when it fires.
        this.adHelper = new ApiClient(context, this.listener);
    }

    /**
     * Looks up the three child views once per holder, so binding does not search the layout again.
     */
    class CollectionHolder extends RecyclerView.ViewHolder {

        ImageView shareButton, deleteButton;
        RoundedImageView image;

        CollectionHolder(View v){
            super(v);
            deleteButton = v.findViewById(R.id.iv_my_delete);
            shareButton = v.findViewById(R.id.iv_my_share);
            image = v.findViewById(R.id.iv_my);
        }
    }

    @Override
    public CollectionHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new CollectionHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quote_my, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CollectionHolder holder, int position) {
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured at bind time, so after
                // removeItem shifts rows a click still maps to the right uri.
                adHelper.onQuoteAction(holder.getAbsoluteAdapterPosition(), "list");
            }
        });
        // fit waits for the view's measured size and scales to it, centerCrop fills it and trims
        // the overflow, and the placeholder shows until the image arrives.
        Picasso.get()
                .load(uris.get(position))
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder)
                .into(holder.image);

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adHelper.onQuoteAction(holder.getAbsoluteAdapterPosition(), "share");
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed here; the listener gets the current position, and dropping
                // the row is left to it, for example through removeItem.
                deleteListener.onItemClick(holder.getAbsoluteAdapterPosition());
            }
        });
    }

    /**
     * The item leaves uris and RecyclerView is told at once, so the rows' positions stay those of
     * uris. position must be a valid index; call this from the main thread.
     */
    public void removeItem(final int position) {
        uris.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public int getItemCount() {
        return uris.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return position;
    }
}
