/*
 * Puts one category-list fragment into this screen's main container and adds a toolbar titled More
 * Quotes; nothing else is set up here.
 */
package com.CyraRel.fragments.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.category.CategoryFragment2;
import app.video.UiUtils;

import com.CyraRel.R;

public class MoreQuotesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_quotes);

        FragmentManager manager = getSupportFragmentManager();

        Fragment fragment = new CategoryFragment2(true);
        Bundle args = new Bundle();
        // The fragment gets its arguments before the transaction commits, so the value is already
        // there when the fragment is created.
        args.putString("from", "text");
        fragment.setArguments(args);

        FragmentTransaction transaction = manager.beginTransaction();
        // The tag comes from the latest string resource, so findFragmentByTag can find this
        // fragment later.
        transaction.add(R.id.main_container, fragment, getString(R.string.latest));
        transaction.commit();

        UiUtils.setupToolbar("More Quotes", this);
    }

}
