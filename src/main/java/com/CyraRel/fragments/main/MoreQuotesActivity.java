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
        Bundle b = new Bundle();
        b.putString("from", "text");
        fragment.setArguments(b);

        FragmentTransaction ft = manager.beginTransaction();
        // The fragment is tagged with the latest string, so it can be looked up by that tag.
        ft.add(R.id.main_container, fragment, getString(R.string.latest));
        ft.commit();

        UiUtils.setupToolbar("More Quotes", this);
    }

}
