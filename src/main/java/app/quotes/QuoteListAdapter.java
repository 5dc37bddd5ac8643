/*
 * Feeds a RecyclerView with a list of quotes in which null entries become native ad slots, plus
 * one extra row at the end that shows a progress bar. Quote rows take their look from each Quote's
 * colours and font asset. Their clicks go to an ApiClient built with this adapter's
 * actionListener, which shares, copies or opens a details screen. Ad slots are filled on bind only
 * after ads are marked loaded, either from ads handed in through addAdMobAd and addStartAppAds or
 * by requesting one from the network named in AppConfig.adNetwork. Displayed quotes are matched by
 * id against a fuller source list, so shared text and detail positions refer to that list.
 */
package app.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.quotesdiary.QuoteDetailsText;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.CyraRel.R;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.wortise.ads.AdError;
import com.wortise.ads.natives.GoogleNativeAd;

import app.video.UiUtils;
import utils.ApiClient;
import utils.AppConfig;
import utils.QuoteCache;
import utils.UserSession;
import listeners.OnCategoryClickListener;
import models.Quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class QuoteListAdapter extends RecyclerView.Adapter {

    /**
     * View type for the footer row. Every ad slot type is below it and every quote type is zero or
     * above, which is how onCreateViewHolder tells the three kinds apart.
     */
    private final int VIEW_PROG = -1;
    /**
     * AdMob-type native ads, from addAdMobAd or from Wortise loads on bind. Admob and facebook
     * slots pick from them at random, and destroyAds releases them.
     */
    private List<NativeAd> adMobAds;
    /**
     * StartApp ads appended by addStartAppAds; each startapp slot shows a randomly chosen one.
     */
    List<NativeAdDetails> startAppAds;
    /**
     * Gate for ad slots: until it is true, onBindViewHolder leaves every ad container empty,
     * whatever the network. Either add method or setAdsLoaded sets it.
     */
    private Boolean adsLoaded = false;
    private ArrayList<Quote> quotes;
    private ArrayList<Quote> sourceQuotes;
    private ApiClient actionDispatcher;
    public Context context;
    /**
     * When true, approved quotes show the status icon, and the value is passed to the details
     * screen as the user extra.
     */
    private Boolean isUser;
    private UserSession preferences;

    /**
     * quotes is the list shown, which may be filtered. sourceQuotes is the full list that shared
     * text and detail indexes are resolved against. Both are held by reference, not copied.
     */
    public QuoteListAdapter(Context context,
                            Boolean isUser,
                            ArrayList<Quote> quotes,
                            ArrayList<Quote> sourceQuotes) {
        adMobAds = new ArrayList<>();
        startAppAds = new ArrayList<>();
        this.quotes = quotes;
        this.sourceQuotes = sourceQuotes;
        this.context = context;
        this.isUser = isUser;
        // Field initializers run before this constructor body, so actionListener is already
        // assigned when the dispatcher receives it.
        actionDispatcher = new ApiClient(context, actionListener);
        preferences = new UserSession(context);
    }

    /**
     * Calls destroy() on every held AdMob-type ad. Any exception is printed rather than thrown, and it
     * ends the loop for the ads that remain.
     */
    public void destroyAds() {
        try {
            for (int i = 0; i < adMobAds.size(); i++) {
                adMobAds.get(i).destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects view to contain the ids icon, title, description and button. It labels the button
     * Install for app ads and Open for anything else.
     */
    private void bindStartAppAd(NativeAdDetails ad, RelativeLayout view) {
        ImageView icon = view.findViewById(R.id.icon);
        TextView title = view.findViewById(R.id.title);
        TextView description = view.findViewById(R.id.description);
        Button button = view.findViewById(R.id.button);
        icon.setImageBitmap(ad.getImageBitmap());
        title.setText(ad.getTitle());
        description.setText(ad.getDescription());
        button.setText(ad.isApp() ? "Install" : "Open");
    }

    /**
     * Registers each asset view of the inflated layout with the NativeAdView, fills those the ad
     * provides and hides the rest, then calls setNativeAd once all views are set. Missing body,
     * call to action, price, store, rating or advertiser become INVISIBLE and keep their space,
     * while a missing icon becomes GONE and frees it.
     */
    private void bindAdMobAd(NativeAd ad, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        ((TextView) adView.getHeadlineView()).setText(ad.getHeadline());
        if (ad.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(ad.getBody());
        }
        if (ad.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(ad.getCallToAction());
        }
        if (ad.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(ad.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }
        if (ad.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(ad.getPrice());
        }
        if (ad.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(ad.getStore());
        }
        if (ad.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(ad.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (ad.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(ad.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }
        adView.setNativeAd(ad);
    }

    /**
     * Adds one ad to the pool and opens the ad gate. The RecyclerView is not notified here, so
     * slots fill on their next bind.
     */
    public void addAdMobAd(NativeAd ad) {
        adMobAds.add(ad);
        adsLoaded = true;
    }

    /**
     * Appends the whole batch. An empty list still sets adsLoaded, and startapp slots then stay
     * empty.
     */
    public void addStartAppAds(ArrayList<NativeAdDetails> ads) {
        startAppAds.addAll(ads);
        adsLoaded = true;
    }

    // The position after the last quote is the progress footer; null entries are ad slots.
    @Override
    public int getItemViewType(int position) {
        // With 10 quotes, position 10 is the footer, a null at position 3 gives type -5, and a
        // quote at position 4 gives type 4. Because quote types equal their position, a quote
        // holder is only reused for the same position.
        if (isFooterPosition(position)) {
            return VIEW_PROG;
        }
        // Each ad slot gets its own type (-2 - position), apart from the quotes' types.
        // onCreateViewHolder maps any type below VIEW_PROG to the ad layout.
        return quotes.get(position) == null ? -2 - position : position;
    }

    // Index of the quote at the given position within the unfiltered source list.
    public int findOriginalIndex(int position) {
        // Linear scan comparing ids with equals, where the first match wins. When nothing matches
        // the result is 0, the first source quote. The quote at position must be non-null, so ad
        // slots and the footer cannot be looked up.
        for (int i = 0; i < sourceQuotes.size(); i++) {
            if (sourceQuotes.get(i).getId().equals(quotes.get(position).getId())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Handles the action keys that the row click handlers pass to actionDispatcher. pos indexes
     * sourceQuotes, while position indexes the displayed list.
     */
    OnCategoryClickListener actionListener = new OnCategoryClickListener() {
        @Override
        public void onCategoryClick(int position, String action) {
            int pos = findOriginalIndex(position);
            // Text for wa and copy comes from the displayed quote, followed by the app name and a
            // store link built from the package name.
            String textToShare = quotes.get(position).getText() + "\n\n" + context.getResources().getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id=" + context.getPackageName();
            switch (action) {
                case "share":
                    // share builds its text from sourceQuotes at pos, which is the same quote when
                    // the id lookup finds a match. It offers the text through a chooser titled
                    // with share_via.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            context.getResources().getString(R.string.share_via));
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                            sourceQuotes.get(pos).getText() + "\n\n" + context.getResources().getString(R.string.app_name) + " - https://play.google.com/store/apps/details?id=" + context.getPackageName());
                    context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_via)));
                    break;
                case "list":
                    // Replaces the contents of the shared QuoteCache list with the displayed
                    // quotes, ad-slot nulls included. The intent then carries the source index,
                    // the full sourceQuotes list and isUser.
                    QuoteCache.getInstance().getQuotes().clear();
                    QuoteCache.getInstance().getQuotes().addAll(quotes);
                    Intent intent = new Intent(context, QuoteDetailsText.class);
                    intent.putExtra("pos", pos);
                    intent.putExtra("arr", sourceQuotes);
                    intent.putExtra("user", isUser);
                    context.startActivity(intent);
                    break;
                case "wa":
                    UiUtils.shareText(textToShare, context);
                    break;
                case "copy":
                    UiUtils.copyToClipboard(textToShare, context);
                    break;
            }
        }
    };

    /**
     * Sends the list action for the row, which leads to the details screen through actionListener.
     */
    private void openQuoteList(RecyclerView.ViewHolder holder, View view) {
        actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "list");
    }

    private static class ProgressViewHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so it is shared by all instances and points at the bar of the most recently
         * created footer holder. It stays null until the first footer holder is built.
         */
        private static ProgressBar progressBar;

        private ProgressViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.pb);
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout adContainer;
        /**
         * Set once a Wortise request starts for this holder, so later binds do not start another.
         * A failed load clears it, so the next bind retries.
         */
        boolean adRequested = false;

        private AdViewHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.rl_native_ad);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Picks the layout by viewType: -1 is the footer, anything lower is an ad slot, and zero
        // and up is a quote row.
        if (viewType == VIEW_PROG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false);
            return new ProgressViewHolder(view);
        } else if (viewType < VIEW_PROG) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false);
            return new AdViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quotes_text, parent, false);
            return new QuoteViewHolder(view);
        }
    }

    /**
     * Non-static so the constructor can read the adapter's context for the approved tooltip.
     */
    class QuoteViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        LinearLayout shareButton, whatsappButton, likeButton;
        ImageView viewsIcon, statusIcon, likeIcon;
        TextView quoteText;
        Typeface quoteFont;

        QuoteViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.ll_text);
            shareButton = itemView.findViewById(R.id.ll_text_share);
            likeButton = itemView.findViewById(R.id.ll_text_like);
            likeIcon = itemView.findViewById(R.id.iv_like_text);
            whatsappButton = itemView.findViewById(R.id.ll_text_wa);
            viewsIcon = itemView.findViewById(R.id.iv_views_text);
            statusIcon = itemView.findViewById(R.id.iv_img_status);
            quoteText = itemView.findViewById(R.id.tv_quote);
            TooltipCompat.setTooltipText(statusIcon, context.getString(R.string.approved));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Quote rows are styled and wired, ad rows are filled at most once per container, and the
        // footer hides its bar when there are no quotes.
        if (holder instanceof QuoteViewHolder) {
            QuoteViewHolder holderText = (QuoteViewHolder) holder;

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // the background must be a parseable colour string such as #RRGGBB.
            holderText.container.setBackgroundColor(Color.parseColor(quotes.get(position).getBackgroundColor()));
            holderText.viewsIcon.setColorFilter(ContextCompat.getColor(context, R.color.black));

            // Visibility is set in both branches because the holder may be recycled from an
            // approved row.
            if (isUser && quotes.get(position).isApproved()) {
                holderText.statusIcon.setVisibility(View.VISIBLE);
            } else {
                holderText.statusIcon.setVisibility(View.GONE);
            }

            // A blank text colour gives the layout's black, so a recycled holder does not keep the
            // previous row's.
            if (!quotes.get(position).getTextColor().trim().equals("")) {
                holderText.quoteText.setTextColor(Color.parseColor(quotes.get(position).getTextColor()));
            } else {
                holderText.quoteText.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

            // If the named font asset cannot be loaded, Roboto.ttf from the same folder is used
            // instead. A blank name gives the default typeface.
            if (!quotes.get(position).getFontFile().trim().equals("")) {
                try {
                    holderText.quoteFont
                            = Typeface.createFromAsset(context.getAssets(), "fonts/quotes/" + quotes.get(position).getFontFile());
                } catch (Exception ex) {
                    holderText.quoteFont
                            = Typeface.createFromAsset(context.getAssets(), "fonts/quotes/Roboto.ttf");
                }
                holderText.quoteText.setTypeface(holderText.quoteFont);
            } else {
                holderText.quoteText.setTypeface(Typeface.DEFAULT);
            }
            holderText.quoteText.setText(quotes.get(position).getText());
            // Every click handler reads the holder's position when clicked rather than the bound
            // position, so a row that moved since binding still acts on its current quote.
            holderText.container.setOnClickListener(view -> openQuoteList(holder, view));
            holderText.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "share");
                }
            });
            holderText.whatsappButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "wa");
                }
            });

            // The like button sends the copy action, which passes the share text to
            // UiUtils.copyToClipboard.
            holderText.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    actionDispatcher.onQuoteAction(holder.getAbsoluteAdapterPosition(), "copy");
                }
            });
        } else if (holder instanceof AdViewHolder) {
            // An ad slot shows nothing until ads are marked loaded, even for networks that request
            // their own ad below.
            if (adsLoaded) {
                AdViewHolder adHolder = (AdViewHolder) holder;
                // A container that already has a child keeps its ad, so rebinding the same holder
                // neither replaces it nor sends a new request.
                if (adHolder.adContainer.getChildCount() == 0) {
                    // The network name is read at every bind; a value matching no case leaves the
                    // slot empty.
                    switch (AppConfig.adNetwork) {
                        case "wortise":
                            if (!adHolder.adRequested) {
                                // Wortise requests one ad per holder, and the result arrives later
                                // through this listener.
                                GoogleNativeAd nativeAd = new GoogleNativeAd(context, AppConfig.adUnitId, new GoogleNativeAd.Listener() {
                                    @Override
                                    public void onNativeClicked(GoogleNativeAd googleNativeAd) {
                                    }

                                    @Override
                                    public void onNativeFailed(GoogleNativeAd googleNativeAd, AdError adError) {
                                        adHolder.adRequested = false;
                                    }

                                    @Override
                                    public void onNativeImpression(GoogleNativeAd googleNativeAd) {
                                    }

                                    @Override
                                    public void onNativeLoaded(GoogleNativeAd googleNativeAd, NativeAd loadedAd) {
                                        // Casting context to Activity means the adapter must be
                                        // built with an Activity context. The ad view is inflated
                                        // without a parent and then added to the container.
                                        NativeAdView adView = (NativeAdView) ((Activity) context)
                                                .getLayoutInflater().inflate(R.layout.layout_native_ad_admob, null);
                                        // Keeping the loaded ad in adMobAds lets destroyAds
                                        // release it later.
                                        adMobAds.add(loadedAd);
                                        bindAdMobAd(loadedAd, adView);
                                        // Clearing first keeps at most one ad view in the
                                        // container.
                                        adHolder.adContainer.removeAllViews();
                                        adHolder.adContainer.addView(adView);
                                        adHolder.adContainer.setVisibility(View.VISIBLE);
                                    }
                                });
                                nativeAd.load();
                                adHolder.adRequested = true;
                            }
                            break;
                        // facebook and admob share this branch and show a random ad from adMobAds,
                        // so one ad may appear in several slots. With 3 ads, max is 2 and
                        // nextInt(3) picks 0, 1 or 2. Any exception while inflating or binding
                        // leaves the slot empty.
                        case "facebook":
                        case "admob":
                            if (adMobAds.size() >= 1) {
                                try {
                                    int max = adMobAds.size() - 1;
                                    Random rand = new Random();
                                    int randomPos = rand.nextInt(max + 1);
                                    NativeAdView adView = (NativeAdView) ((Activity) context)
                                            .getLayoutInflater().inflate(R.layout.layout_native_ad_admob, null);
                                    bindAdMobAd(adMobAds.get(randomPos), adView);
                                    adHolder.adContainer.removeAllViews();
                                    adHolder.adContainer.addView(adView);
                                    adHolder.adContainer.setVisibility(View.VISIBLE);
                                } catch (Exception ignored) {
                                }
                            }
                            break;
                        case "startapp":
                            try {
                                // startPos is the last index, and an empty list gives -1, which
                                // skips the slot. With 4 ads, nextInt(4) picks index 0 to 3.
                                int startPos = startAppAds.size() - 1;
                                if (startPos >= 0) {
                                    Random rand = new Random();
                                    int randomPos = rand.nextInt(startPos + 1);
                                    RelativeLayout startAppView = (RelativeLayout) ((Activity) context)
                                            .getLayoutInflater().inflate(R.layout.layout_native_ad_startapp, null);
                                    bindStartAppAd(startAppAds.get(randomPos), startAppView);
                                    adHolder.adContainer.removeAllViews();
                                    adHolder.adContainer.addView(startAppView);
                                    adHolder.adContainer.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception ignored) {
                            }
                            break;
                        // A new MaxNativeAdLoader is started on each bind of an empty container.
                        // The loader supplies its own view, which gets 10 px of bottom padding and
                        // a white background before it is added.
                        case "applovins":
                            MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader(AppConfig.adUnitId, context);
                            nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                                @Override
                                public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
                                    nativeAdView.setPadding(0, 0, 0, 10);
                                    nativeAdView.setBackgroundColor(Color.WHITE);
                                    adHolder.adContainer.removeAllViews();
                                    adHolder.adContainer.addView(nativeAdView);
                                    adHolder.adContainer.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                                }

                                @Override
                                public void onNativeAdClicked(final MaxAd ad) {
                                }
                            });
                            nativeAdLoader.loadAd();
                            break;
                    }
                }
            }
        } else {
            // A count of one means the quote list is empty, so this footer is the only row and its
            // spinner is hidden.
            if (getItemCount() == 1) {
                ProgressViewHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    private boolean isFooterPosition(int position) {
        return position == quotes.size();
    }

    @Override
    public int getItemCount() {
        // One more than the quote count for the footer, so an empty list still has one row.
        return quotes.size() + 1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes whenever a row moves.
        return position;
    }

    /**
     * Acts through the class on the static bar of the most recently created footer holder, not on
     * a particular holder.
     */
    public void hideProgressBar() {
        ProgressViewHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Can close the gate again, but slots already filled keep their ads because of the child-count
     * check in onBindViewHolder.
     */
    public void setAdsLoaded(boolean value) {
        adsLoaded = value;
    }
}
