package com.alreno.arplanlite.help_activities;

/**
 * Full-screen base of the screens that host fragments (AppCompatActivity is a FragmentActivity).
 */
public class FullScreenFragmentActivity extends FullScreenActivity {
}
