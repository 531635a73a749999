package com.alreno.arplanlite.help_activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alreno.arplanlite.R;

/**
 * Screen with a toolbar (id toolbar) and a left navigation drawer (id drawer_layout).
 * cameFrom is the launching screen's "came from" extra, "" when absent.
 */
public class ToolbarDrawerActivity extends FullScreenActivity {

    public DrawerLayout drawerLayout;
    public String cameFrom = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String extra = getIntent().getStringExtra("came from");
        if (extra != null)
            cameFrom = extra;
    }

    /** Binds drawerLayout, which subclasses use right after setContentView. */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        drawerLayout = findViewById(R.id.drawer_layout);
    }

    /**
     * CustomDrawerLayout ignores touches while the drawer is closed, so the toolbar's navigation
     * button opens it. Done after the subclass's setSupportActionBar, which replaces that button's
     * click listener.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        new ActionBarDrawerToggle(this, drawerLayout, findViewById(R.id.toolbar), 0, 0).syncState();
    }
}
