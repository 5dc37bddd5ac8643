package app.quotes;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.r_2;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends r_2 {
    /**
     * fragments and titles are parallel lists. addFragment is the only place that adds to them,
     * and it keeps them the same length.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    public TabPagerAdapter(FragmentManager manager, int behavior) {
        super(manager, behavior);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public int d() {
        return fragments.size();
    }

    @Override
    public Fragment t(int position) {
        return fragments.get(position);
    }

    @Override
    public CharSequence f(int position) {
        return titles.get(position);
    }
}
