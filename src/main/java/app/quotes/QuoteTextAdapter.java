/*
 * Feeds a RecyclerView with quote rows only, each styled from its Quote's background, text colour
 * and font asset. Row clicks go through an ApiClient built with this adapter's actionListener,
 * which opens the details screen, shares, or copies the text. There are no ad slots, no footer and
 * no filtered list, so every position indexes quotes directly.
 */
package app.quotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.quotesdiary.QuoteDetailsText;
import com.CyraRel.R;

import app.video.UiUtils;
import utils.ApiClient;
import utils.QuoteCache;
import utils.UserSession;
import listeners.OnCategoryClickListener;
import models.Quote;

import java.util.ArrayList;

public class QuoteTextAdapter extends RecyclerView.Adapter<QuoteTextAdapter.QuoteTextViewHolder> {

    /**
     * Held by reference. Click positions index it directly, and the list action copies it into
     * QuoteCache.
     */
    private ArrayList<Quote> quotes;
    private ApiClient actionDispatcher;
    public Context context;
    private UserSession preferences;


    public QuoteTextAdapter(Context context,
                            ArrayList<Quote> quotesList) {
        quotes = quotesList;
        this.context = context;
        // actionListener is initialised by its field initializer before this body runs, so the
        // dispatcher receives a non-null listener.
        actionDispatcher = new ApiClient(context, actionListener);
        preferences = new UserSession(context);
    }

    /**
     * Handles the action keys passed by the row click handlers; position is the row's index in
     * quotes.
     */
    OnCategoryClickListener actionListener = new OnCategoryClickListener() {
        @Override
        public void onCategoryClick(int position, String action) {

            String textToShare
                    = quotes.get(position).getText()
                    + "\n\n" + context.getResources().getString(R.string.app_name)
                    + " - https://play.google.com/store/apps/details?id=" + context.getPackageName();

            switch (action) {
                case "list":
                    // Refills the shared QuoteCache list with this adapter's quotes, then starts
                    // the details screen with the same index and list as extras and no user extra.
                    QuoteCache.getInstance().getQuotes().clear();
                    QuoteCache.getInstance().getQuotes().addAll(quotes);
                    Intent intent = new Intent(context, QuoteDetailsText.class);
                    intent.putExtra("pos", position);
                    intent.putExtra("arr", quotes);
                    context.startActivity(intent);
                    break;
                case "wa":
                    UiUtils.shareText(textToShare, context);
                    break;
                case "copy":
                    UiUtils.copyToClipboard(textToShare, context);
                    break;
                case "share":
                    // share sends the same text as textToShare through a chooser titled with
                    // share_via.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            context.getResources().getString(R.string.share_via));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            quotes.get(position).getText() + "\n\n"
                                    + context.getResources().getString(R.string.app_name)
                                    + " - https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_via)));
                    break;
            }
        }
    };

    class QuoteTextViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        LinearLayout shareButton, whatsappButton, likeButton;
        ImageView viewsIcon, likeIcon;
        TextView quoteText;
        Typeface quoteFont;

        QuoteTextViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_text);

            shareButton = itemView.findViewById(R.id.ll_text_share);
            likeButton = itemView.findViewById(R.id.ll_text_like);
            whatsappButton = itemView.findViewById(R.id.ll_text_wa);
            likeIcon = itemView.findViewById(R.id.iv_like_text);
            viewsIcon = itemView.findViewById(R.id.iv_views_text);
            quoteText = itemView.findViewById(R.id.tv_quote);
        }
    }

    @Override
    public QuoteTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the one quote layout, whatever viewType is passed.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quotes_text, parent, false);
        return new QuoteTextViewHolder(view);
    }


    @Override
    public void onBindViewHolder(QuoteTextViewHolder holder, int position) {
        // Each styling property is set on every bind, so a recycled holder keeps nothing from its
        // previous row. parseColor throws for a background string it cannot parse.
        holder.viewsIcon.setColorFilter(ContextCompat.getColor(context, R.color.black));
        holder.container.setBackgroundColor(Color.parseColor(quotes.get(position).getBackgroundColor()));

        // A blank text colour gives the layout's black, so a recycled holder does not keep the
        // previous row's.
        if (!quotes.get(position).getTextColor().trim().equals("")) {
            holder.quoteText.setTextColor(Color.parseColor(quotes.get(position).getTextColor()));
        } else {
            holder.quoteText.setTextColor(ContextCompat.getColor(context, R.color.black));
        }

        // If the named font cannot be loaded, the Roboto.ttf asset is used instead. A blank name
        // gives the default typeface.
        if (!quotes.get(position).getFontFile().trim().equals("")) {
            try {
                holder.quoteFont
                        = Typeface.createFromAsset(context.getAssets(), "fonts/quotes/" + quotes.get(position).getFontFile());
            } catch (Exception ex) {
                holder.quoteFont
                        = Typeface.createFromAsset(context.getAssets(), "fonts/quotes/Roboto.ttf");
            }
            holder.quoteText.setTypeface(holder.quoteFont);
        } else {
            holder.quoteText.setTypeface(Typeface.DEFAULT);
        }
        holder.quoteText.setText(quotes.get(position).getText());
        // Click handlers read the holder's position when clicked rather than when bound, so a row
        // that moved still acts on its current quote.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "list");
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "share");
            }
        });
        holder.whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "wa");
            }
        });

        // The like button sends the copy action.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "copy");
            }
        });
    }

    @Override
    public int getItemCount() {
        // Exactly the quote count, with no extra footer row.
        return quotes.size();
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so it changes when rows move.
        return position;
    }

}
