/*
 * Lists image quotes with like, view and download counts, mixing in native ad slots and a loading
 * footer. Null entries in quotes mark ad slots, and one extra row after the last entry is the
 * footer; getItemViewType encodes both, and onCreateViewHolder picks the holder class from that
 * code. Ad slots are filled during binding from the network named by AppConfig.adNetwork. start.io
 * and AdMob ads come from pools the caller fills through addStartAppAds and addAdMobAd, while
 * AppLovin and Wortise ads are requested per slot. Tapping a quote copies quotes into QuoteCache
 * and opens QuoteDetailsImage at that quote's index in allQuotes.
 */
package app.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.CyraRel.R;
import com.CyraRel.quotesdiary.QuoteDetailsImage;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.wortise.ads.AdError;
import com.wortise.ads.natives.GoogleNativeAd;

import listeners.OnCategoryClickListener;
import models.Quote;
import utils.ApiClient;
import utils.AppConfig;
import utils.QuoteCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ImageQuotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;

    /**
     * Rows shown, with null entries standing for ad slots; the caller's list is kept as passed,
     * not copied.
     */
    private ArrayList<Quote> quotes;
    /**
     * List handed to the detail screen; rows are matched to it by id in findIndexInAll.
     */
    private ArrayList<Quote> allQuotes;
    private ApiClient adHelper;
    /**
     * View type of the footer row; ad types are all below it and quote types are 0 or above.
     */
    private final int VIEW_PROG = -1;
    /**
     * Ad slots stay empty while this is false, because the bind code fills a slot only when it is
     * true.
     */
    private Boolean adsLoaded = false;
    /**
     * Pool of loaded AdMob ads; Wortise ads are added to it as well, so destroyAds covers both.
     */
    private List<NativeAd> admobAds = new ArrayList<>();
    List<NativeAdDetails> startAppAds = new ArrayList<>();
    private Boolean isUser = false;

    private OnCategoryClickListener clickListener = new OnCategoryClickListener() {
        @Override
        public void onCategoryClick(int pos, String action) {
            // The action tag is ignored, so every call opens the detail screen for the quote at
            // pos.
            int newPos = findIndexInAll(pos);
            // The cache is cleared before filling, so it holds exactly the current quotes, null ad
            // entries included.
            QuoteCache.getInstance().getQuotes().clear();
            QuoteCache.getInstance().getQuotes().addAll(quotes);
            Intent intent = new Intent(context, QuoteDetailsImage.class);
            intent.putExtra("pos", newPos);
            // ArrayList is not Parcelable, so this uses putExtra's Serializable overload and each
            // Quote in it is serialized.
            intent.putExtra("arr", allQuotes);
            intent.putExtra("user", isUser);
            context.startActivity(intent);
        }
    };

    public ImageQuotesAdapter(Context context, Boolean isUser, ArrayList<Quote> quotes, ArrayList<Quote> allQuotes) {
        this.quotes = quotes;
        this.allQuotes = allQuotes;
        this.context = context;
        this.isUser = isUser;
        // clickListener is set by a field initializer, so it already exists when this line hands
        // it to ApiClient.
        this.adHelper = new ApiClient(context, clickListener);
    }

    /**
     * Only slots bound after this call can show the ad; nothing here notifies RecyclerView, so
     * rows already bound are not refreshed.
     */
    public void addAdMobAd(NativeAd ad) {
        admobAds.add(ad);
        adsLoaded = true;
    }

    /**
     * Calls destroy on every pooled ad, Wortise ones included. The list is not cleared, and an
     * exception ends the loop at the ad that threw.
     */
    public void destroyAds(){
        try {
            for (int i=0 ; i<admobAds.size() ; i++){
                admobAds.get(i).destroy();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Like addAdMobAd, this only affects slots bound after the call.
     */
    public void addStartAppAds(ArrayList<NativeAdDetails> ads) {
        startAppAds.addAll(ads);
        adsLoaded = true;
    }

    // -1 is the loading footer, a null item becomes an ad slot (-2 - position)
    @Override
    public int getItemViewType(int position) {
        // With 5 entries and a null at index 2, the types are 0, 1, -4, 3, 4, and -1 for
        // position 5. Because quote rows use their position as their type, every quote row has its
        // own type.
        return isFooterPosition(position)?VIEW_PROG: quotes.get(position) == null? -2-position:position;
    }

    class QuoteHolder extends RecyclerView.ViewHolder {

        RoundedImageView categoryImage;
        ImageView statusImage;
        TextView likesText,viewsText,downloadsText;
        QuoteHolder(View v){
            super(v);
            categoryImage = v.findViewById(R.id.iv_by_cat);
            statusImage = v.findViewById(R.id.iv_img_status);
            likesText = v.findViewById(R.id.tv_img_likes);
            viewsText = v.findViewById(R.id.tv_img_views);
            downloadsText = v.findViewById(R.id.tv_img_downloads);

            // The tooltip text never changes, so it is set once when the holder is created.
            TooltipCompat.setTooltipText(statusImage, context.getString(R.string.approved));

        }
    }

    /**
     * Linear scan comparing ids with equals; returns the first match, or 0 when none matches. With
     * quotes [A, null, C] and allQuotes [X, A, C], index 2 gives C, found at 2. quotes.get(index)
     * must not be null, which holds for clicks because only quote rows get the listener.
     */
    public int findIndexInAll(int index) {
        for (int i=0 ; i< allQuotes.size() ; i++) {
            if (allQuotes.get(i).getId().equals(quotes.get(index).getId())) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof QuoteHolder) {
            QuoteHolder quoteHolder = ((QuoteHolder) holder);
            // The counts are numeric strings; Double.parseDouble throws NumberFormatException for
            // any other text and NullPointerException for null.
            double likes = Double.parseDouble(quotes.get(position).getLikeCount());
            quoteHolder.likesText.setText(adHelper.formatCount(likes));

            double downloads = Double.parseDouble(quotes.get(position).getDownloads());
            quoteHolder.downloadsText.setText(adHelper.formatCount(downloads));

            double views = Double.parseDouble(quotes.get(position).getViews());
            quoteHolder.viewsText.setText(adHelper.formatCount(views));

            // isUser is a Boolean unboxed here. The badge shows only when isUser is true and the
            // quote is approved; otherwise it is set to GONE, so a recycled holder does not keep
            // it.
            if(isUser && quotes.get(position).isApproved()){
                quoteHolder.statusImage.setVisibility(View.VISIBLE);
            }else {
                quoteHolder.statusImage.setVisibility(View.GONE);
            }

            quoteHolder.categoryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, and clickListener ignores the empty tag.
                    adHelper.onQuoteAction(holder.getAbsoluteAdapterPosition(), "");
                }
            });

            String imgUrl = quotes.get(position).getImageUrl();
            // The URL comes from adHelper.getImageUrl, given the raw url and the latest string.
            // Both Callback methods are empty, so the result of the load is not acted on.
            Picasso.get()
                    .load(adHelper.getImageUrl(imgUrl, context.getString(R.string.latest)))
                    .placeholder(R.drawable.placeholder)
                    .into(quoteHolder.categoryImage, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }else if (holder instanceof AdHolder) {
            // A slot is filled only once ads are loaded and while its container is still empty.
            // Each ad slot has its own view type, so its holder is reused only at the same
            // position, and an ad already added stays on later binds.
            if (adsLoaded)
                if (((AdHolder) holder).adContainer.getChildCount() == 0) {
                switch (AppConfig.adNetwork) {
                    case "startapp":
                        try {
                            // nextInt(lastIndex + 1) picks from 0 to lastIndex; with 3 ads
                            // lastIndex is 2 and the index is 0, 1 or 2. Inflating needs context
                            // to be an Activity.
                            int lastIndex = startAppAds.size()-1;
                            if(lastIndex>=0) {
                                int random = new Random().nextInt(lastIndex + 1);
                                RelativeLayout ad =
                                        (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_startapp,
                                                null);
                                bindStartAppAd(startAppAds.get(random), ad);
                                ((AdHolder) holder).adContainer.removeAllViews();
                                ((AdHolder) holder).adContainer.addView(ad);
                                ((AdHolder) holder).adContainer.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                        }
                        break;
                    case "applovins":
                        // Each bind with an empty container creates a new loader and sends a
                        // request. The view is added only when onNativeAdLoaded fires, and a
                        // failed load leaves the slot as it was.
                        MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader(AppConfig.adUnitId, context);
                        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                            @Override
                            public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd maxAd) {
                                // setPadding takes pixels, so this adds 10 pixels at the bottom
                                // only.
                                nativeAdView.setPadding(0,0,0,10);
                                nativeAdView.setBackgroundColor(Color.WHITE);
                                ((AdHolder) holder).adContainer.removeAllViews();
                                ((AdHolder) holder).adContainer.addView(nativeAdView);
                                ((AdHolder) holder).adContainer.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onNativeAdLoadFailed(String adUnitId, MaxError maxError) {

                            }

                            @Override
                            public void onNativeAdClicked(MaxAd maxAd) {

                            }
                        });
                        nativeAdLoader.loadAd();
                        break;
                    case "admob":
                    case "facebook":
                        // AdMob and Facebook both draw from admobAds. A random pooled ad is used,
                        // so one ad can appear in several slots.
                        if (admobAds.size() >= 1) {
                            try {
                                int random = new Random().nextInt(admobAds.size());
                                NativeAdView ad = (NativeAdView) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_admob, null);
                                bindAdmobAd(admobAds.get(random), ad);
                                ((AdHolder) holder).adContainer.removeAllViews();
                                ((AdHolder) holder).adContainer.addView(ad);
                                ((AdHolder) holder).adContainer.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                            }
                        }
                        break;
                    case "wortise":
                        // adAttached prevents a second request for this holder while one is
                        // pending or shown; onNativeFailed clears it so the next bind tries again.
                        if (!((AdHolder) holder).adAttached) {
                            GoogleNativeAd wortiseAd = new GoogleNativeAd(
                                    context,
                                    AppConfig.adUnitId,
                                    new GoogleNativeAd.Listener() {
                                        @Override
                                        public void onNativeLoaded(@NonNull GoogleNativeAd googleNativeAd, @NonNull NativeAd nativeAd) {
                                            NativeAdView ad = (NativeAdView) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_admob, null);
                                            // Pooling the Wortise ad lets destroyAds release it
                                            // along with the AdMob ones.
                                            admobAds.add(nativeAd);
                                            bindAdmobAd(nativeAd, ad);
                                            ((AdHolder) holder).adContainer.removeAllViews();
                                            ((AdHolder) holder).adContainer.addView(ad);
                                            ((AdHolder) holder).adContainer.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onNativeFailed(@NonNull GoogleNativeAd googleNativeAd, @NonNull AdError adError) {
                                            ((AdHolder) holder).adAttached = false;
                                        }

                                        @Override
                                        public void onNativeClicked(@NonNull GoogleNativeAd googleNativeAd) {

                                        }

                                        @Override
                                        public void onNativeImpression(@NonNull GoogleNativeAd googleNativeAd) {

                                        }
                                    }
                            );
                            wortiseAd.load();
                            ((AdHolder) holder).adAttached = true;
                        }
                        break;
                }
            }
        } else {
            // Only the footer reaches this branch. A count of 1 means quotes is empty, so the bar
            // is hidden.
            if(getItemCount() == 1){
                ProgressHolder.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * progressBar is static, so it refers to the bar in the most recently created footer.
     * hideProgressBar and the empty-list case both act on that one.
     */
    private static class ProgressHolder extends RecyclerView.ViewHolder {

        private static ProgressBar progressBar;

        private ProgressHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.pb);
        }
    }

    /**
     * adAttached belongs to each holder and is used only by the Wortise branch.
     */
    private static class AdHolder extends RecyclerView.ViewHolder {

        boolean adAttached = false;
        private RelativeLayout adContainer;

        private AdHolder(View v) {
            super(v);
            adContainer = v.findViewById(R.id.rl_native_ad);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // -1 is the footer type from getItemViewType. Any type below -1 gets an ad holder.
        if(viewType == VIEW_PROG) {
            return new ImageQuotesAdapter.ProgressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_progressbar, parent, false));
        }else if(viewType < VIEW_PROG){
            return new ImageQuotesAdapter.AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false));
        }
        return new ImageQuotesAdapter.QuoteHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_quotes_image, parent, false));
    }

    @Override
    public int getItemCount() {
        // The footer adds one row, so even an empty list has one row.
        return quotes.size()+1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when rows before it are added or removed.
        return position;
    }

    /**
     * Acts on the bar of the latest footer. progressBar stays null until a footer holder has been
     * created, so call this only after that.
     */
    public void hideProgressBar() {
        ProgressHolder.progressBar.setVisibility(View.GONE);
    }

    /**
     * The footer is the row just past the last quote; for 4 quotes it is position 4.
     */
    public boolean isFooterPosition(int position) {
        return position == quotes.size();
    }

    /**
     * Setting false stops unfilled slots from being filled on later binds; slots that already hold
     * an ad keep it.
     */
    public void setAdsLoaded(boolean val) {
        adsLoaded = val;
    }

    /**
     * icon and title are looked up with the ids icon and title, so the start.io layout must use
     * those id names.
     */
    private void bindStartAppAd(NativeAdDetails nativeAdDetails, RelativeLayout adLayout) {
        ImageView icon = adLayout.findViewById(R.id.icon);
        TextView title = adLayout.findViewById(R.id.title);
        TextView description = adLayout.findViewById(R.id.description);
        Button callToAction = adLayout.findViewById(R.id.button);

        icon.setImageBitmap(nativeAdDetails.getImageBitmap());
        title.setText(nativeAdDetails.getTitle());
        description.setText(nativeAdDetails.getDescription());
        // An app ad gets Install; any other ad gets Open.
        callToAction.setText(nativeAdDetails.isApp() ? "Install" : "Open");
    }

    /**
     * Each asset view is registered with the NativeAdView, and setNativeAd comes last so the SDK
     * sees every registered view. Missing text assets and stars are made INVISIBLE, which keeps
     * their space.
     */
    private void bindAdmobAd(NativeAd nativeAd, NativeAdView adView) {
        MediaView mediaView = adView.findViewById(R.id.ad_media);
        adView.setMediaView(mediaView);
        try {
            // Images the MediaView adds get adjustViewBounds, so they keep their aspect ratio. An
            // exception here is ignored and binding goes on.
            mediaView.setOnHierarchyChangeListener(
                    new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            if (child instanceof ImageView) {
                                ((ImageView) child).setAdjustViewBounds(true);
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {}
                    });
        } catch (Exception e) {
        }
        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        if (nativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        // Unlike the other missing assets, a missing icon is GONE, so its space collapses.
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // getStarRating returns a Double, and floatValue converts it for RatingBar.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Runs after every asset view is set up and filled, so the ad is tied to the complete
        // layout.
        adView.setNativeAd(nativeAd);
    }

}
