/*
 * Keeps the side menu and the fragment in main_container in step: menuRows builds the fixed rows
 * around the server's categories, menuClicked dispatches a tapped row by its text, and
 * showFragment swaps the fragment and sets the title. The categories start empty and are filled by
 * getMenuCategories, which rebuilds every row. Rows are told apart only by their text, so fixed
 * rows are checked before categories. A close-all result from a details chain opens the chosen
 * category and marks it in the menu.
 */
package com.garnelix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.garnelix.R;
import com.garnelix.adapters.SideMenuAdapter;
import com.garnelix.constants.Defines;
import com.garnelix.fragments.HomeFragment;
import com.garnelix.fragments.LiveScheduleFragment;
import com.garnelix.models.responses.ResMenuItem;
import com.garnelix.network.NetCom;
import com.garnelix.network.NetComRunnable;
import com.garnelix.utilities.FragmentUtil;
import com.garnelix.utilities.UserHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the home, category list and live/schedule fragments and the side menu: home, live,
 * recently watched, the server's categories, then the action rows.
 */
public class MainActivity extends BaseActivity {
    private DrawerLayout drawerLayout;
    private TextView title;
    private SideMenuAdapter sideMenuAdapter;
    /**
     * Also searched by menuClicked to map a tapped row name to its category id.
     */
    private List<ResMenuItem> categories = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = findViewById(R.id.drawer_layout);
        title = findViewById(R.id.main_title);
        findViewById(R.id.main_menu_button).setOnClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));

        // Built with the fixed rows only, so the menu works before the categories arrive.
        sideMenuAdapter = new SideMenuAdapter(this, menuRows());
        RecyclerView sideMenu = findViewById(R.id.side_menu_recyclerview);
        sideMenu.setLayoutManager(new LinearLayoutManager(this));
        sideMenu.setAdapter(sideMenuAdapter);

        HomeFragment homeFragment = new HomeFragment();
        Uri uri = getIntent().getData();
        // In the flavor UserHelper checks for, the launch intent's data URI reaches the home
        // fragment as a string argument.
        if (UserHelper.isFlavorEtisalat() && uri != null) {
            Bundle arguments = new Bundle();
            arguments.putString(Defines.KEY_ETISALAT_CONTENT_URI, uri.toString());
            homeFragment.setArguments(arguments);
        }
        showFragment(homeFragment, getString(R.string.menu_home));

        getMenuCategories();
    }

    private void getMenuCategories() {
        new NetCom(this).getMenuItems(new NetComRunnable<List<ResMenuItem>>(new TypeToken<List<ResMenuItem>>() {
        }.getType()) {
            @Override
            public void run() {
                // The response can arrive after the activity started finishing; the adapter is
                // then left alone.
                if (isFinishing()) return;
                if (responseData != null) {
                    categories = responseData;
                    // Rows are rebuilt instead of appended, so the categories stay between the
                    // fixed top rows and the action rows.
                    sideMenuAdapter.setItems(menuRows());
                    sideMenuAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private List<ResMenuItem> menuRows() {
        List<ResMenuItem> rows = new ArrayList<>();
        rows.add(menuRow(getString(R.string.menu_home)));
        rows.add(menuRow(getString(R.string.menu_live)));
        rows.add(menuRow(getString(R.string.menu_recently_watched)));
        // The server's category objects go in as they are, keeping their categoryId for
        // menuClicked.
        rows.addAll(categories);
        rows.add(menuRow(getString(R.string.menu_my_account)));
        rows.add(menuRow(getString(R.string.menu_help)));
        rows.add(menuRow(getString(R.string.menu_privacy_policy)));
        rows.add(menuRow(getString(R.string.menu_logout)));
        return rows;
    }

    /**
     * Fixed rows carry a name only, with no category id, so menuClicked matches them by text.
     */
    private ResMenuItem menuRow(String name) {
        ResMenuItem row = new ResMenuItem();
        row.categoryName = name;
        return row;
    }

    public void showFragment(Fragment fragment, String titleText) {
        title.setText(titleText);
        // replace drops the previous fragment and nothing is added to the back stack, so back
        // leaves the activity instead of returning to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    /**
     * rowText must not be null, since equals is called on it. Fixed rows are compared first, then
     * categories by name where the first match wins; text that matches nothing only closes the
     * drawer.
     */
    public void menuClicked(String rowText) {
        drawerLayout.closeDrawer(GravityCompat.START);
        sideMenuAdapter.notifyDataSetChanged();

        if (rowText.equals(getString(R.string.menu_home))) {
            showFragment(new HomeFragment(), rowText);
        } else if (rowText.equals(getString(R.string.menu_live))) {
            showFragment(new LiveScheduleFragment(), rowText);
        } else if (rowText.equals(getString(R.string.menu_recently_watched))) {
            // Recently watched opens as a category under the fixed id "RecentlyWatched".
            FragmentUtil.startCategoryFragmentById(this, "RecentlyWatched", rowText);
        } else if (rowText.equals(getString(R.string.menu_my_account))) {
            startActivity(new Intent(this, ActivityMyAccount.class));
        } else if (rowText.equals(getString(R.string.menu_help))) {
            openWebPage(Defines.PATH_HELP);
        } else if (rowText.equals(getString(R.string.menu_privacy_policy))) {
            openWebPage(Defines.PATH_PRIVACY_POLICY);
        } else if (rowText.equals(getString(R.string.menu_logout))) {
            UserHelper.logoutAndFinish(this);
        } else {
            for (ResMenuItem category : categories) {
                if (category != null && rowText.equals(category.categoryName)) {
                    FragmentUtil.startCategoryFragmentById(this, category.categoryId, rowText);
                    break;
                }
            }
        }
    }

    /**
     * Opens the page in another app through ACTION_VIEW; the path is appended to server_url with
     * no separator added.
     */
    private void openWebPage(String path) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.server_url) + path)));
    }

    public void notifySetSideMenuAdapter(String name) {
        sideMenuAdapter.setRowTextClicked(name);
        sideMenuAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Details closed its whole stack after a category chip was tapped: open that category.
        if (requestCode == DetailsActivity.REQUEST_CODE_DETAILS && data != null && data.getBooleanExtra(Defines.KEY_CLOSE_ALL_DETAIL_SCREENS, false)) {
            String name = data.getStringExtra(Defines.KEY_SELECTED_CATEGORY_NAME);
            notifySetSideMenuAdapter(name);
            FragmentUtil.startCategoryFragmentById(this, data.getStringExtra(Defines.KEY_SELECTED_CATEGORY_ID), name);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and only leaves the activity when the drawer is shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
