/*
 * Feeds a RecyclerView of videos in which null entries in the video list mark native ad slots. A
 * video row shows the title, formatted view and download counts, and a cover loaded with Picasso.
 * Tapping a video row stores the item in VideoItem.selectedVideo and then starts
 * VideoPlayerActivity. An ad row picks its loader by the AppConfig.adNetwork string and, once an
 * ad arrives, replaces the contents of the holder's container with an inflated ad view. The
 * context must be an Activity for ad rows, since several of these paths cast it to inflate
 * layouts, and the startapp path keeps the ads it loads in one list shared by every ad row.
 */
package app.videos.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.CyraRel.R;
import com.CyraRel.fragments.video.VideoPlayerActivity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.ads.mediation.facebook.FacebookMediationAdapter;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Picasso;
import com.startapp.sdk.ads.nativead.NativeAdDetails;
import com.startapp.sdk.ads.nativead.NativeAdPreferences;
import com.startapp.sdk.ads.nativead.StartAppNativeAd;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.wortise.ads.AdError;
import com.wortise.ads.natives.GoogleNativeAd;

import utils.AppConfig;
import models.VideoItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdLoader;
import com.squareup.picasso.Callback;
import app.video.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VideoAdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is used and changed in place; null elements are the ad slots.
     */
    List<VideoItem> videos;
    /**
     * Used to build ad loaders and cast to Activity to inflate ad layouts, so ad rows need an
     * Activity here.
     */
    Context context;

    List<NativeAd> nativeAds = new ArrayList<>();
    /**
     * Filled by the startapp load callback and then shared by every startapp slot, each of which
     * draws an entry from it.
     */
    List<NativeAdDetails> startAppAds = new ArrayList<>();
    Boolean adsEnabled = false;

    public VideoAdsAdapter(List<VideoItem> videos, Context context) {
        this.videos = videos;
        this.context = context;
    }


    /**
     * Handles single video click
     *
     * @param item        item clicked
     * @param holder      viewholder
     * @param view        view clicked
     */
    private static void onVideoClicked(final VideoItem item, VideoViewHolder holder, View view) {
        // The chosen item is passed on through this static field rather than through the Intent,
        // so it has to be assigned before startActivity.
        VideoItem.selectedVideo = item;
        holder.itemView.getContext().startActivity(new Intent(holder.itemView.getContext(), VideoPlayerActivity.class));
    }

    private void showAdmobAd(RecyclerView.ViewHolder holder, NativeAd nativeAd) {
        try {
            // A context that is not an Activity throws here; the catch below only prints the
            // error, and the slot keeps whatever it showed before.
            Activity activity = (Activity) context;
            // Inflated without a parent because it is attached to the holder's container by hand
            // further down.
            @SuppressLint("InflateParams") NativeAdView adView = (NativeAdView) activity.getLayoutInflater()
                    .inflate(R.layout.layout_native_ad_admob, null);
            populateAdmobView(nativeAd, adView);
            ((AdViewHolder) holder).container.removeAllViews();
            ((AdViewHolder) holder).container.addView(adView);
            ((AdViewHolder) holder).container.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the asset views by id inside the inflated startapp layout and copies the ad's
     * bitmap, title and description into them.
     */
    private void bindStartAppAd(NativeAdDetails nativeAd, RelativeLayout container) {
        ImageView adIcon      = container.findViewById(R.id.icon);
        TextView  title       = container.findViewById(R.id.title);
        TextView  description = container.findViewById(R.id.description);
        Button    button      = container.findViewById(R.id.button);

        // Set the ad elements contents from the native ad object
        adIcon.setImageBitmap(nativeAd.getImageBitmap());
        title.setText(nativeAd.getTitle());
        description.setText(nativeAd.getDescription());
        // The button label depends only on isApp: "Install" for app ads and "Open" for the rest.
        button.setText(nativeAd.isApp() ? "Install" : "Open");
    }

    /**
     * Each asset view is first registered with the NativeAdView and then filled. A null optional
     * asset hides its view: INVISIBLE keeps the space, while a missing icon is GONE and collapses.
     * setNativeAd runs last, after all views are registered and filled. The wortise path also uses
     * this method because it receives the same NativeAd type.
     */
    private void populateAdmobView(NativeAd nativeAd, NativeAdView adView) {
        adView.setMediaView(adView.findViewById(R.id.ad_media));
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
        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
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
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }
        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(nativeAd);
    }

    public void clear() {
        // Empties the shared list itself, so the caller's list is cleared as well.
        videos.clear();
        notifyDataSetChanged();
    }

    public void addVideos(List<VideoItem> newItems) {
        // With 20 items and 5 new ones, positions 20 to 24 are announced as inserted.
        int previousSize = getItemCount();
        int newItemsCount = newItems.size();
        videos.addAll(newItems);
        notifyItemRangeInserted(previousSize, newItemsCount);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        // Type 0 rows are videos; every other type falls through to the ad branch.
        if (getItemViewType(position) == 0) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            final VideoItem item = videos.get(position);
            viewHolder.title.setText(item.getTitle());
            String views = UiUtils.formatCount(item.getViews()) ;
            String downloadCount = UiUtils.formatCount(item.getDownloads());
            viewHolder.views.setText(views);
            viewHolder.downloads.setText(downloadCount);

            // Both callbacks are empty, so a failed cover load gets no extra handling here.
            Picasso.get().load(item.getImage())
                    .fit().centerCrop()
                    .placeholder(R.drawable.placeholder)
                    .into(viewHolder.cover, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });

            // The click handler captures this bind's item, so a recycled holder opens the item it
            // was most recently bound to.
            viewHolder.itemView.setOnClickListener(v->onVideoClicked(item, viewHolder, v));
        } else {

            final AdViewHolder viewHolder = (AdViewHolder) holder;
            // A container that already has children keeps its ad, so binding a filled ad holder
            // again starts no new request. While the container is empty, every bind runs the
            // branch for the configured network.
            if (viewHolder.container.getChildCount() == 0) {
                // Load native ad
                switch (AppConfig.adNetwork) {
                    case "applovins":
                        // A new loader is created on every bind of an empty ad slot.
                        MaxNativeAdLoader nativeAdLoader = new MaxNativeAdLoader(AppConfig.adUnitId, context);
                        nativeAdLoader.setNativeAdListener(new MaxNativeAdListener() {
                            @Override
                            public void onNativeAdLoaded(@Nullable final MaxNativeAdView nativeAdView, final MaxAd maxAd) {
                                // The loaded view gets bottom padding of 10 and a white background
                                // before it replaces the container's contents.
                                nativeAdView.setPadding(0, 0, 0, 10);
                                nativeAdView.setBackgroundColor(Color.WHITE);
                                ((AdViewHolder) holder).container.removeAllViews();
                                ((AdViewHolder) holder).container.addView(nativeAdView);
                                ((AdViewHolder) holder).container.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onNativeAdClicked(final MaxAd ad) {
                                // Optional click callback
                            }

                            @Override
                            public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
                                // Ad load failed
                            }
                        });
                        nativeAdLoader.loadAd();

                        break;

                    // Both keys share the Google loader; the facebook key differs only in which
                    // network fills the request through the mediation adapter.
                    case "admob":
                    case "facebook":
                        Log.d("frdrgdfhdhttg", "onBindViewHolder: loading natives");
                        // Every native ad delivered by this loader goes to showAdmobAd for this
                        // same holder.
                        final AdLoader admobLoader = new AdLoader
                                .Builder(context, AppConfig.adUnitId)
                                .forNativeAd(nativeAd -> showAdmobAd(holder, nativeAd))
                                .build();
                        // The same extras bundle is attached to both the AdMob and the Facebook
                        // mediation adapters below.
                        final Bundle extras = new Bundle();
                        // Request non-personalized ads unless the user consented to personalized ones
                        if (ConsentInformation.getInstance(context).getConsentStatus() != ConsentStatus.PERSONALIZED) {
                            extras.putString("npa", "1");
                        }
                        // The second argument asks for up to 5 ads. Each ad that arrives goes to
                        // the same holder, and removeAllViews in showAdmobAd means the last one
                        // delivered is the one left showing.
                        admobLoader.loadAds(new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                                .addNetworkExtrasBundle(FacebookMediationAdapter.class, extras)
                                .build(), 5);
                        break;

                    case "startapp":
                        // The first slot bound loads the ads; the rows are bound again once they arrive.
                        if (startAppAds.isEmpty()) {
                            // Three ads are requested, and bitmaps are downloaded with them so
                            // that bindStartAppAd can set the icon straight from getImageBitmap.
                            StartAppNativeAd startAppNativeAd = new StartAppNativeAd(context);
                            startAppNativeAd.loadAd(new NativeAdPreferences()
                                    .setAdsNumber(3)
                                    .setAutoBitmapDownload(true)
                                    .setPrimaryImageSize(2), new AdEventListener() {
                                @Override
                                public void onReceiveAd(Ad ad) {
                                    // Until a response arrives the list stays empty, so every ad
                                    // slot bound in the meantime starts its own request, and each
                                    // response appends its ads here. notifyDataSetChanged then
                                    // rebinds all rows so that the empty slots take the
                                    // filled-list path.
                                    startAppAds.addAll(startAppNativeAd.getNativeAds());
                                    notifyDataSetChanged();
                                }

                                @Override
                                public void onFailedToReceiveAd(Ad ad) {
                                }
                            });
                            // On this first pass the slot is left empty until the rebind.
                            break;
                        }
                        // Picks one loaded ad at random: with 3 loaded, the index is 0, 1 or 2, so
                        // two slots can show the same ad.
                        int index = new Random().nextInt(startAppAds.size());
                        // Cast to Activity for inflation; the layout is attached to the holder's
                        // container below rather than to a parent here.
                        RelativeLayout adContainer = (RelativeLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_startapp, null);
                        bindStartAppAd(startAppAds.get(index), adContainer);
                        ((AdViewHolder) holder).container.removeAllViews();
                        ((AdViewHolder) holder).container.addView(adContainer);
                        ((AdViewHolder) holder).container.setVisibility(View.VISIBLE);
                        break;

                    case "wortise":
                        // The per-holder flag stops a second request while one is pending. A
                        // success fills the container, so the outer child-count check blocks later
                        // loads; the flag is reset only on failure.
                        if (!((AdViewHolder) holder).isLoading) {
                            final GoogleNativeAd googleNativeAd = new GoogleNativeAd(context, AppConfig.adUnitId, new GoogleNativeAd.Listener() {
                                @Override
                                public void onNativeLoaded(@NonNull GoogleNativeAd googleNativeAd, NativeAd nativeAd) {
                                    // The delivered ad is a Google NativeAd, so it reuses the
                                    // admob layout and populateAdmobView.
                                    @SuppressLint("InflateParams") NativeAdView nativeAdView = (NativeAdView) ((Activity) context).getLayoutInflater().inflate(R.layout.layout_native_ad_admob, null);
                                    populateAdmobView(nativeAd, nativeAdView);

                                    ((AdViewHolder) holder).container.removeAllViews();
                                    ((AdViewHolder) holder).container.addView(nativeAdView);
                                    ((AdViewHolder) holder).container.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onNativeFailed(@NonNull GoogleNativeAd googleNativeAd, @NonNull AdError error) {
                                    ((AdViewHolder) holder).isLoading = false;
                                }

                                @Override
                                public void onNativeClicked(@NonNull GoogleNativeAd googleNativeAd) {
                                }

                                @Override
                                public void onNativeImpression(@NonNull GoogleNativeAd googleNativeAd) {
                                }
                            });

                            googleNativeAd.load();
                            ((AdViewHolder) holder).isLoading = true;
                        }
                        break;
                }
            }

        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 1 rows use the ad slot layout; all others use the video row layout.
        if (viewType == 1) {
            return new AdViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_ads, parent, false));
        } else {
            return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, parent, false));
        }
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null element marks an ad slot (type 1); any other element is a video (type 0).
        if (videos.get(position) == null) {
            return 1;
        }
        return 0;
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Set while a wortise request for this holder is pending, and cleared only when that
         * request fails.
         */
        boolean isLoading = false;
        /**
         * Each ad path replaces this container's children with its own ad view.
         */
        RelativeLayout container;


        private AdViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.rl_native_ad);

        }
    }


    /**
     * Holds the cover, title and count views of a video row, looked up once when the holder is
     * created.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        RoundedImageView cover;
        TextView title;
        TextView views;
        TextView downloads;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.item_video_cover);
            title = itemView.findViewById(R.id.item_video_title);
            views = itemView.findViewById(R.id.item_video_views);
            downloads = itemView.findViewById(R.id.item_video_downloads);
        }
    }
}
