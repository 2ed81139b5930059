/*
 * Builds a two-page ViewPager, ProfileInfoFragment followed by CommentsFragment, gives both pages
 * the same arguments bundle and links the pager to the tab layout. The profile menu appears only
 * for one's own profile. Home and logout are first passed to the info fragment, then the screen
 * either closes or the user is logged out.
 */
package beltavel.main.profile;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.util.AppUtils;
import beltavel.main.R;
import comments.CommentsFragment;
import comments.ProfileInfoFragment;

/**
 * One profile in two tabs: the info page and its comments. Extras: "isAccountProfile" (one's own
 * profile, read from the preferences) and "data" (the get_info_profile reply for anyone else).
 */
public class ProfileDetailActivity extends AppCompatActivity {
    // CommentsFragment relabels tab 1 with the comment count.
    public TabLayout tabLayout;
    private boolean isAccountProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // getSupportActionBar is non-null here only because the toolbar was set on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        isAccountProfile = getIntent().getBooleanExtra("isAccountProfile", false);
        String data = getIntent().getStringExtra("data");
        // The same Bundle object is given to both pages.
        final Bundle args = new Bundle();
        args.putBoolean("isAccountProfile", isAccountProfile);
        // A missing data extra becomes "{}", an empty JSON object, so the fragments always get a
        // string to parse.
        args.putString("data", data == null ? "{}" : data);

        // The tabs exist before the pager's first layout creates the fragments' views.
        tabLayout = findViewById(R.id.tabLayout);
        ViewPager pager = findViewById(R.id.pager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the other
        // page stays started.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // FragmentPagerAdapter calls getItem only when the fragment manager has no
                // fragment for that position yet, so pages are not rebuilt on every swipe.
                Fragment fragment = position == 0 ? new ProfileInfoFragment() : new CommentsFragment();
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.profile_tab_info : R.string.profile_tab_comments);
            }
        });
        // setupWithViewPager fills the tab layout with tabs titled by getPageTitle.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Other profiles get no menu items, but returning true still lets the menu be shown.
        if (isAccountProfile)
            getMenuInflater().inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only home and logout are handled here; every other item goes to the default handling.
        if (id != android.R.id.home && id != R.id.logout)
            return super.onOptionsItemSelected(item);

        // The info fragment releases its video player on both items.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (fragment instanceof ProfileInfoFragment)
                fragment.onOptionsItemSelected(item);

        // Logout is left to AppUtils.logout, while home just finishes and returns to the previous
        // screen.
        if (id == R.id.logout)
            AppUtils.logout(this);
        else
            finish();
        return true;
    }
}
