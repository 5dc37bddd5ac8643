/*
 * Checks native ad slots, banners and interstitial taps for each value of AppConfig.adNetwork by
 * building the real screens under Robolectric and reading back the views the ad SDK fills. The
 * helpers open a screen, walk its list down to an adapter position with row, wait in adSlot for
 * the slot container there to get a child, then compare visible texts. Slots sit at positions 5
 * and 11 because with adInterval 5 each slot follows five items: 0–4, slot 5, 6–10, slot 11. The
 * first test runs with the default "admob".
 */
package com.CyraRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.fragments.video.VideoCategoryViewActivity;
import com.CyraRel.quotesdiary.MainActivity;
import com.CyraRel.quotesdiary.QuoteDetailsImage;
import com.CyraRel.quotesdiary.QuotesByCategory;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.category.CategoryFragment2;
import app.category.CategoryFragment4;
import models.CategoryType;
import utils.AppConfig;

/**
 * The native-ad slots of the lists for each network AppConfig.adNetwork switches on, the banner
 * and the interstitial, all through the ad SDK stand-ins.
 */
public class AdsTest extends AppTestBase {

    /** admob: the video adapter loads the slot's ad itself, asking for a non-personalised one without consent. */
    @Test
    public void admobVideoSlotIsNonPersonalisedWithoutConsentAndTheBannerShows() {
        // The screen reads the static current category when it is created, so it is set before
        // building.
        CategoryType.current = new CategoryType("5", "Funny", null);
        Activity screen = Robolectric.buildActivity(VideoCategoryViewActivity.class).setup().get();
        ViewGroup slot = adSlot(screen.findViewById(R.id.recycler), 5);
        assertEquals("Sample ad", text(slot, R.id.ad_headline));
        assertEquals("A plain stand-in ad, not personalised", text(slot, R.id.ad_body));
        // The adapter keeps the call-to-action's space (INVISIBLE) but removes the icon from the
        // layout (GONE).
        assertEquals(View.INVISIBLE, slot.findViewById(R.id.ad_call_to_action).getVisibility());
        assertEquals(View.GONE, slot.findViewById(R.id.ad_icon).getVisibility());
        // The banner's only visible text is its "Ad" label.
        assertEquals(Collections.singletonList("Ad"), texts(screen.findViewById(R.id.banner)));
    }

    /**
     * facebook (the admob path of the quote lists): the screen loads the ads once ten rows show,
     * personalised with consent; each tap passes the interstitial and opens its quote; closing
     * the screen releases the ads.
     */
    @Test
    public void facebookCategoryGridWithConsentTapsPassTheInterstitialAndAdsAreReleased() throws Exception {
        AppConfig.adNetwork = "facebook";
        // Consent must be recorded before the screen loads its ads; the personalised body text
        // below shows the request used it.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        ActivityController<QuotesByCategory> controller = Robolectric.buildActivity(QuotesByCategory.class,
                new Intent(app, QuotesByCategory.class).putExtra("pos", 1).putExtra("cid", "1").putExtra("cname", "Love"))
                .setup();
        Activity screen = controller.get();
        assertEquals(Collections.singletonList("Ad"), texts(screen.findViewById(R.id.ll_adView)));
        RecyclerView list = screen.findViewById(R.id.rv_quote_by_cat);
        ViewGroup slot = adSlot(list, 5);
        assertEquals("Sample ad", text(slot, R.id.ad_headline));
        assertEquals("A plain stand-in ad, personalised", text(slot, R.id.ad_body));

        // Taps the first two rows in turn; each tap must still open QuoteDetailsImage with the
        // tapped row as "pos", so the interstitial step neither swallows the click nor shifts the
        // index.
        for (int position = 0; position < 2; position++) {
            list.scrollToPosition(position);
            int row = position;
            waitUntil(() -> list.findViewHolderForAdapterPosition(row) != null);
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.iv_by_cat).performClick();
            // A one-element array lets the lambda keep the intent it polled, since captured locals
            // must be effectively final.
            Intent[] started = new Intent[1];
            waitUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
            assertEquals(QuoteDetailsImage.class.getName(), started[0].getComponent().getClassName());
            assertEquals(row, started[0].getIntExtra("pos", -1));
        }

        // Reflection reads the ad bound to the slot's NativeAdView; after the activity is
        // destroyed its headline reads null, showing the screen released it.
        Field shown = NativeAdView.class.getDeclaredField("nativeAd");
        shown.setAccessible(true);
        NativeAd ad = (NativeAd) shown.get(slot.getChildAt(0));
        assertNotNull(ad.getHeadline());
        controller.pause().stop().destroy();
        assertNull(ad.getHeadline());
    }

    /** startapp: the popular list loads StartApp ads and the slot shows them in the StartApp layout. */
    @Test
    public void startappPopularTextSlotShowsTheStartAppLayout() {
        AppConfig.adNetwork = "startapp";
        // Page 1 is the text tab of the popular list.
        RecyclerView list = pageList(openFromHome(R.id.button_all_popular, CategoryFragment4.class), 1);
        assertStartAppAd(adSlot(list, 5));
    }

    /** startapp in the video list: the adapter loads the ads itself and fills every slot. */
    @Test
    public void startappVideoTabSlotsShowTheStartAppLayout() {
        AppConfig.adNetwork = "startapp";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button_nav_videos).performClick();
        RecyclerView list = main.findViewById(R.id.recycler);
        assertStartAppAd(adSlot(list, 5));
        // Position 11 is the second slot, proving the adapter fills more than the first one.
        assertStartAppAd(adSlot(list, 11));
    }

    /** applovins: nothing is loaded for a list under ten rows; at ten the slot shows the AppLovin view. */
    @Test
    public void applovinsFillsTheSlotOnlyOnceTenRowsShow() {
        AppConfig.adNetwork = "applovins";
        RecyclerView shortList = textCategory("6", "Nature");
        // At ten adapter items the rows are 0–4, the slot at 5 and 6–9, so nine quotes; below the
        // ten-row threshold the slot must stay empty, checked at once rather than waited on.
        waitUntil(() -> shortList.getAdapter() != null && shortList.getAdapter().getItemCount() == 10);
        assertEquals(0, ((ViewGroup) row(shortList, 5).findViewById(R.id.rl_native_ad)).getChildCount());

        ViewGroup slot = adSlot(textCategory("5", "Funny"), 5);
        assertEquals(Collections.singletonList("Sample ad"), texts(slot));
    }

    /** wortise: the latest list tells the adapter, which fills the slot from the Wortise callback. */
    @Test
    public void wortiseLatestImageSlotShowsTheCallbackAd() {
        AppConfig.adNetwork = "wortise";
        // Page 0 is the image tab of the latest list.
        RecyclerView list = pageList(openFromHome(R.id.button_all_latest, CategoryFragment2.class), 0);
        ViewGroup slot = adSlot(list, 5);
        assertEquals("Sample ad", text(slot, R.id.ad_headline));
        assertEquals("A plain stand-in ad", text(slot, R.id.ad_body));
    }

    /**
     * Returns the category list as soon as the screen is set up; it may still be empty, so callers
     * wait on it.
     */
    private RecyclerView textCategory(String id, String name) {
        Activity screen = Robolectric.buildActivity(QuotesByCategory.class, new Intent(app, QuotesByCategory.class)
                .putExtra("pos", 2).putExtra("cid", id).putExtra("cname", name)).setup().get();
        return screen.findViewById(R.id.rv_quote_by_cat);
    }

    private static Fragment openFromHome(int button, Class<? extends Fragment> type) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = main.findViewById(R.id.ll_home);
        // Waits for the home layout to show before clicking, then for a fragment of the wanted
        // type to be attached, and returns the first such fragment.
        waitUntil(() -> home.getVisibility() == View.VISIBLE);
        main.findViewById(button).performClick();
        waitUntil(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
        return main.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get();
    }

    /** Taps the host's image (0) or text (1) tab and returns that page's list. */
    private static RecyclerView pageList(Fragment host, int position) {
        host.getView().findViewById(position == 0 ? R.id.tv_tab_image : R.id.tv_tab_text).performClick();
        ViewPager pager = host.getView().findViewById(R.id.viewpager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the
        // page is looked up in the host's child manager; the wait also needs the page's view
        // created before its list is read.
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        waitUntil(() -> host.getChildFragmentManager().findFragmentByTag(tag) != null
                && host.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return host.getChildFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.rv_latest);
    }

    /** Drags the list down, a step at a time, until the row at position is laid out. */
    private static View row(RecyclerView list, int position) {
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Each failed check scrolls down 100 pixels and tries again; once the row is laid out
        // nothing more is scrolled.
        waitUntil(() -> {
            boolean laidOut = list.findViewHolderForAdapterPosition(position) != null;
            if (!laidOut) list.scrollBy(0, 100);
            return laidOut;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The ad slot at position, once an ad fills it. */
    private static ViewGroup adSlot(RecyclerView list, int position) {
        ViewGroup slot = row(list, position).findViewById(R.id.rl_native_ad);
        // Only a slot that has received a child counts as filled, and it must then be visible.
        waitUntil(() -> slot.getChildCount() > 0);
        assertEquals(View.VISIBLE, slot.getVisibility());
        return slot;
    }

    private static void assertStartAppAd(ViewGroup slot) {
        // Titles differ among the loaded ads, so any of the three numbered titles is accepted.
        assertTrue(text(slot, R.id.title).matches("Sample ad [1-3]"));
        assertEquals("A plain stand-in ad", text(slot, R.id.description));
        assertEquals("Install", text(slot, R.id.button));
        assertNotNull(((ImageView) slot.findViewById(R.id.icon)).getDrawable());
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Also asserts the view is visible, so a hidden field fails rather than yielding its text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }

    /**
     * Collects the texts of visible TextViews depth-first; invisible ones are skipped, but the
     * visibility of the groups above them is not checked.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
