/*
 * Shows text quotes in a ViewPager over details.quotes, the list QuoteDetailsHelper reads from the
 * "arr" extra, drawing each page with the quote's stored background, text colour and font asset.
 * Like and delete go through the helper, and showActions refreshes the title and like state after
 * each page change or stored like. The copy action and both share actions send the same string,
 * built by textToShare from whichever quote is shown when the button is pressed.
 */
package com.CyraRel.quotesdiary;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.CyraRel.R;

import app.video.UiUtils;
import models.Quote;
import utils.ApiClient;

/**
 * Pages through the text quotes of "arr", starting at "pos", each on its own colours and font.
 * The bar acts on the quote shown: like, copy, WhatsApp, share, and delete when the list is the
 * user's own uploads ("user").
 */
public class QuoteDetailsText extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    LinearLayout likeLayout, copyLayout, whatsappLayout, shareLayout, deleteLayout;
    ImageView likeIcon;
    TextView likeCount;
    ApiClient utils;
    QuoteDetailsHelper details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_details_text);

        toolbar = findViewById(R.id.tb_quote_details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        utils = new ApiClient(QuoteDetailsText.this);
        utils.setupWindow(getWindow());
        utils.setupWindowFlags(getWindow());

        // The "text" type tells the list screens which list the helper's like and delete events
        // belong to.
        details = new QuoteDetailsHelper(this, "text", this::showActions);

        viewPager = findViewById(R.id.vp_quote_details);
        likeLayout = findViewById(R.id.ll_details_like);
        likeIcon = findViewById(R.id.iv_details_like);
        likeCount = findViewById(R.id.tv_details_like);
        copyLayout = findViewById(R.id.ll_details_copy);
        whatsappLayout = findViewById(R.id.ll_details_wa);
        shareLayout = findViewById(R.id.ll_details_share);
        deleteLayout = findViewById(R.id.ll_details_delete);

        // The delete action appears only for the user's own uploads, as signalled by the "user"
        // extra.
        if (getIntent().getBooleanExtra("user", false)) {
            deleteLayout.setVisibility(View.VISIBLE);
        }

        viewPager.setAdapter(new TextPagerAdapter());
        // Swipes redraw the bar through this listener. A start page equal to the current item
        // fires no selection, so showActions is also called directly after setCurrentItem.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showActions();
            }
        });
        viewPager.setCurrentItem(getIntent().getIntExtra("pos", 0), false);
        showActions();

        likeLayout.setOnClickListener(v -> details.toggleLike(viewPager.getCurrentItem()));
        // textToShare is evaluated at click time, so the copy uses the quote on the page currently
        // shown.
        copyLayout.setOnClickListener(v -> UiUtils.copyToClipboard(textToShare(), QuoteDetailsText.this));
        whatsappLayout.setOnClickListener(v -> UiUtils.shareText(textToShare(), QuoteDetailsText.this));
        shareLayout.setOnClickListener(v -> shareQuote());
        deleteLayout.setOnClickListener(v -> details.confirmDelete(viewPager.getCurrentItem()));
    }

    private Quote currentQuote() {
        return details.quotes.get(viewPager.getCurrentItem());
    }

    private void showActions() {
        Quote quote = currentQuote();
        getSupportActionBar().setTitle(quote.getCatName());
        likeIcon.setImageResource(details.likeIcon(quote));
        likeCount.setText(details.likeCount(quote));
    }

    /** The quote's text with a link to the app, as the lists share it. */
    private String textToShare() {
        // The quote text is followed by a blank line, then the app name and a store address built
        // from getPackageName, so the address always names this package.
        return currentQuote().getText() + "\n\n" + getString(R.string.app_name)
                + " - https://play.google.com/store/apps/details?id=" + getPackageName();
    }

    private void shareQuote() {
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the receiving app each
        // time.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_via));
        shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare());
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share_via)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class TextPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return details.quotes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = LayoutInflater.from(QuoteDetailsText.this).inflate(R.layout.layout_details_text_page, container, false);
            TextView quoteText = itemView.findViewById(R.id.tv_details_quote);

            // Colours and font as the text list draws them: a blank text colour or font keeps the
            // layout's own, and a font that can't be loaded falls back to Roboto.
            Quote quote = details.quotes.get(position);
            // The background colour must be a colour string that parseColor accepts. Unlike the
            // text colour and font below, a blank value here is not skipped and throws
            // IllegalArgumentException.
            itemView.setBackgroundColor(Color.parseColor(quote.getBackgroundColor()));
            if (!quote.getTextColor().trim().equals("")) {
                quoteText.setTextColor(Color.parseColor(quote.getTextColor()));
            }
            if (!quote.getFontFile().trim().equals("")) {
                Typeface font;
                try {
                    // createFromAsset throws when the named asset is missing or unreadable. The
                    // catch then loads Roboto.ttf from the same folder instead.
                    font = Typeface.createFromAsset(getAssets(), "fonts/quotes/" + quote.getFontFile());
                } catch (Exception ex) {
                    font = Typeface.createFromAsset(getAssets(), "fonts/quotes/Roboto.ttf");
                }
                quoteText.setTypeface(font);
            }
            // The text is set after the colour and typeface, and a page with neither a text colour
            // nor a font keeps the layout's own styling.
            quoteText.setText(quote.getText());

            container.addView(itemView);
            return itemView;
        }
    }
}
