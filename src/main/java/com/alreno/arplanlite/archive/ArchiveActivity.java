/*
 * Shows the saved projects held in ArchiveManager's static list archiveModels as a RecyclerView
 * list, and lets the user search, sort, rename, delete, share or start projects. Every read or
 * change of that shared list takes ArchiveManager.archiveLock. Each reload rebuilds an
 * ArchiveAdapter over the list, sorts the list in place by the code in AppSettings.sortingMethod,
 * and then restores the scroll position saved in onPause. onCreate chooses how the first load
 * runs, and the busy flag stops onResume from starting a second load while that one is still
 * running. The sort popup and search view are created in a runnable posted from
 * onCreateOptionsMenu, so showSortingMenu and the search listener only work after that runnable
 * has run.
 */
package com.alreno.arplanlite.archive;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alreno.arplanlite.ARMainActivity;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.HelpIntroActivity;
import com.alreno.arplanlite.InstructionActivity;
import com.alreno.arplanlite.PermissionHelper;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.archive.structures.ArchiveDataModel;
import com.alreno.arplanlite.callbacks.BooleanCallback;
import com.alreno.arplanlite.callbacks.IntCallback;
import com.alreno.arplanlite.callbacks.StringPairCallback;
import com.alreno.arplanlite.callbacks.TouchUpListener;
import com.alreno.arplanlite.document.ShareDocumentActivity;
import com.alreno.arplanlite.help_activities.ToolbarDrawerActivity;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.settings.StoragePaths;
import com.alreno.arplanlite.start_screen.StartActivity;
import com.alreno.arplanlite.ui.ActivatableImageView;
import com.alreno.arplanlite.util.Dialogs;
import com.alreno.arplanlite.util.ProgressTaskRunner;
import com.alreno.arplanlite.util.StoreLauncher;
import com.alreno.arplanlite.util.Toasts;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * drawerLayout and cameFrom, used below, are inherited from ToolbarDrawerActivity.
 */
public class ArchiveActivity extends ToolbarDrawerActivity {

    /**
     * Replaced on every reload and every search keystroke, so it may hold only a filtered subset;
     * the item listeners read adapter.models to map a clicked position back to the shared list.
     */
    private ArchiveAdapter adapter;
    private RecyclerView recyclerView;
    private MenuItem searchMenuItem;
    private SearchView searchView;
    private View sortButton;
    public Toolbar toolbar;

    /**
     * A single LinearLayoutManager is created in onCreate and given to every new adapter, so the
     * state saved from it in onPause can be restored after the adapter is swapped.
     */
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set in onPause and restored in applySortOrder; null means applySortOrder scrolls to the top
     * instead. It is cleared when the sort order changes and when a new project is opened.
     */
    private Parcelable savedLayoutState;

    /**
     * True while a load started by onCreate or loadArchiveAfterCheck is still running; onResume
     * returns early while it is set, so it does not start an overlapping reload.
     */
    private volatile boolean busy = false;

    private ProgressBar progressBar;

    ////////////////////////////

    private ArchiveItemListener shareListener = new ArchiveItemListener() {
        // model_key is a position in the adapter, which may be a search subset. It is turned into
        // an index into ArchiveManager.archiveModels before being passed as "Doc key". For
        // example, if the filtered list is [C] and C sits at index 2 of the archive, position 0 is
        // sent as 2.
        @Override
        public void onItemClick(final int model_key, View v) {
            postThrottled(new Runnable() {
                @Override
                public void run() {
                    final Intent i = new Intent(ArchiveActivity.this, ShareDocumentActivity.class);
                    i.putExtra("Doc key", ArchiveManager.archiveModels.indexOf(adapter.models.get(model_key)));
                    i.putExtra("came from", ArchiveActivity.class.getSimpleName());
                    startActivity(i);
                }
            }, 75);
        }
    };

    // throttling of item clicks
    private volatile boolean throttled = false;
    /**
     * Initialised to creation time, but the first click still goes through because throttled
     * starts false.
     */
    private long lastThrottleTime = System.currentTimeMillis();
    private final long throttleDelay = 600;
    /**
     * Drops an action only when an earlier one is still waiting to run and less than throttleDelay
     * ms have passed since it was scheduled. Trace with delay 75: a click at t=0 schedules the
     * action for t=75, a click at t=40 is dropped (throttled, 40 ≤ 600), and a click at t=100 is
     * posted because the first run reset throttled at t=75.
     */
    private void postThrottled(Runnable action, long delay) {
        boolean canPost = (System.currentTimeMillis() - lastThrottleTime) > throttleDelay;
        if (throttled && !canPost) return;
        throttled = true;
        lastThrottleTime = System.currentTimeMillis();
        // new Handler() binds to the looper of the calling thread, which is the UI thread for
        // click callbacks, so the action runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                throttled = false;
                action.run();
            }
        }, delay);
    }

    /**
     * With need2reload false, the adapter is rebuilt from the in-memory list and re-sorted. With
     * true, ArchiveManager.loadArchive loads the list first and the same two steps run in its
     * callback, whatever boolean it reports. showLoading is passed through unchanged.
     */
    private void reloadArchive(boolean need2reload, boolean showLoading) {
        if(!need2reload) {
            updateAdapter();
            applySortOrder();
        } else ArchiveManager.loadArchive(ArchiveActivity.this, showLoading, new BooleanCallback() {
            @Override
            public void accept(boolean value) {
                updateAdapter();
                applySortOrder();
            }
        }, null);
    }

    ////////////////////////////

    private ArchiveItemListener itemMenuListener = new ArchiveItemListener() {
        @Override
        public void onItemClick(int key, View item_view) {
            // key is an adapter position; showItemMenu receives the matching index into
            // ArchiveManager.archiveModels, because its delete and rename code index the shared
            // list directly.
            showItemMenu(item_view, ArchiveManager.archiveModels.indexOf(adapter.models.get(key)));
        }
    };

    ////////////////////////////

    private void loadArchiveAfterCheck() {
        // busy is raised before the background load starts, so an onResume that arrives during the
        // load skips its own reload. The second runnable clears busy once loadDefaultArchive has
        // finished, then rebuilds and sorts the list.
        busy = true;
        ProgressTaskRunner.runWithProgress(this, new Runnable() {
            @Override
            public void run() {
                ArchiveManager.loadDefaultArchive();
            }
        }, new Runnable() {
            @Override
            public void run() {
                busy = false;
                updateAdapter();
                applySortOrder();
            }
        });
    }

    /**
     * Recovers the archive through ArchiveManager.recoverArchive; only the completion callback
     * acts, rebuilding and sorting the list, while the integer callback is left empty.
     */
    private void loadArchiveWithCallback() {
        busy = true;
        ArchiveManager.recoverArchive(this, new BooleanCallback() {
            @Override
            public void accept(boolean value) {
                busy = false;
                updateAdapter();
                applySortOrder();
            }
        }, new IntCallback() {
            @Override
            public void accept(int value) {

            }
        });
    }

    ////////////////////////////

    // buttons
    private void setupButtons() {
        // Each drawer button here starts its target 150 ms after the click rather than at once.
        findViewById(R.id.instruction_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Intent IntructionsOfAppIntent = new Intent(ArchiveActivity.this, InstructionActivity.class);
                        startActivity(IntructionsOfAppIntent);
                    }
                }, 150);
            }
        });
        ///////
        findViewById(R.id.aruler_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StoreLauncher.openPlayStorePage(ArchiveActivity.this,false,"com.alreno.aruler");
                    }
                }, 150);
            }
        });
        findViewById(R.id.arplan3d_btn).setOnClickListener(ArchiveActivity.this::openArplan3d);
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppSettings.showSettings(ArchiveActivity.this);
                    }
                }, 150);
            }
        });
        findViewById(R.id.rate_us_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First tries the store's market: URI for this app's own package. If no installed
                // app handles it, ActivityNotFoundException is caught and the same page is opened
                // as a web URL.
                final Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
                final Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                // MULTIPLE_TASK opens it as a separate task.
                rateAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(rateAppIntent);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
                }
            }
        });
        ((ActivatableImageView) findViewById(R.id.addDocument)).setOnTouchUpListener(new TouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // The add button reacts on touch-up through ActivatableImageView's listener rather
                // than a click listener, and starts a new project.
                openNewProject();
            }
        });
    }

    ////////////////////////////

    private boolean isRtl(Resources resources) {
        // Used by animateSearchToolbar to mirror the reveal centre in right-to-left layouts.
        return resources.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    private void openArplan3dStorePage() {
        StoreLauncher.openPlayStorePage(this,false,"com.alreno.arplan");
    }
    private void openArplan3d(View v) {
        new Handler().postDelayed(this::openArplan3dStorePage, 150);
    }

    /**
     * key must be an index into ArchiveManager.archiveModels, not an adapter position;
     * itemMenuListener does that conversion.
     */
    private void showDeleteDialog(final ArchiveDataModel archive_model, final int key) {
        LayoutInflater inflater = getLayoutInflater();
        View dialog_view = inflater.inflate(R.layout.delete_dialog_layout, null);

        final Dialog dialog = new Dialog(this, R.style.AlertDialogHeight);
        dialog.setContentView(dialog_view);
        dialog.setCancelable(true);

        TextView title_tv = dialog_view.findViewById(R.id.title_tv);
        title_tv.setText(getString(R.string.action_delete)
                +" "+archive_model.getProject_name()+" ?"
        );

        dialog_view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Under the archive lock, deletes the project's folder, removes it from the shared list
        // and refreshes the adapter. If the list is now empty, the user goes straight to a new
        // project; otherwise the list is rebuilt and re-sorted 100 ms later.
        dialog_view.findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                synchronized (ArchiveManager.archiveLock) {
                    archive_model.delete_folder();
                    // key is an int, so List.remove(int) removes by position, not by object.
                    ArchiveManager.archiveModels.remove(key);
                    adapter.notifyDataSetChanged();
                    if (ArchiveManager.archiveModels.size() == 0) {
                        openNewProject();
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                reloadArchive(false, false);
                            }
                        }, 100);
                    }
                }
            }
        });
        // Tapping the dimmed background dismisses the dialog like Cancel; setCancelable(true) also
        // lets the back key dismiss it.
        dialog_view.findViewById(R.id.background_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ////////
        dialog.show();
    }

    // Circular reveal of the toolbar when the search view is expanded
    public void animateSearchToolbar(int numberOfMenuIcon, boolean containsOverflow, boolean show) {

        // Called on both expand and collapse so the query listener gets attached to searchView,
        // which is only assigned in the runnable posted from onCreateOptionsMenu.
        setupSearchListener();

        if (show) {
            // The reveal radius is the toolbar width minus the overflow button and half the width
            // of the given number of action buttons. With a 1080 px toolbar, a 36 px overflow
            // width, a 48 px button width and one icon, this gives 1080 − 36 − 24 = 1020.
            int width = toolbar.getWidth() -
                    (containsOverflow ? getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_overflow_material) : 0) -
                    ((getResources().getDimensionPixelSize(R.dimen.abc_action_button_min_width_material) * numberOfMenuIcon) / 2);

            // In RTL the centre is mirrored from the left edge: 1080 − 1020 = 60 in the example
            // above.
            int cx = isRtl(getResources()) ? (toolbar.getWidth() - width) : width;
            int cy = toolbar.getHeight() / 2;

            // Grows a circle from radius 0 to width over 250 ms. Only the show path animates; with
            // show false nothing runs apart from setupSearchListener.
            Animator anim = ViewAnimationUtils.createCircularReveal(toolbar, cx, cy, 0, width);
            anim.setDuration(250);

            anim.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            anim.start();

        }
    }

    /**
     * Calls the menu's setOptionalIconsVisible(true) through reflection so popup items draw their
     * icons. getDeclaredMethod looks only at the menu's concrete class; any exception, such as the
     * method being absent, is printed and the menu shows without icons.
     */
    public static void forceShowIcons(PopupMenu popup){
        try{
            final Method setOptionalIconsVisibleMethod = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            setOptionalIconsVisibleMethod.setAccessible(true);
            setOptionalIconsVisibleMethod.invoke(popup.getMenu(), true);
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * key is an index into ArchiveManager.archiveModels; it is used with get and passed to
     * showDeleteDialog.
     */
    public void showItemMenu(View v, final int key){
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this,R.style.CustomPopupTheme);
        PopupMenu popupMenu = new PopupMenu(wrapper, v);
        //////////////////
        popupMenu.getMenuInflater().inflate(R.menu.popupforarchiveitem, popupMenu.getMenu());
        //////////////////
        forceShowIcons(popupMenu);
        //////////////////
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The handler holds the archive lock. It returns false, leaving the click
                // unhandled, when the shared list is null or empty.
                synchronized (ArchiveManager.archiveLock) {
                    if (ArchiveManager.archiveModels == null || ArchiveManager.archiveModels.size() == 0)
                        return false;
                    final ArchiveDataModel model = ArchiveManager.archiveModels.get(key);
                    switch (item.getItemId()) {
                        case R.id.deleteDoc:
                            showDeleteDialog(model, key);
                            return true;
                        case R.id.renameDoc:
                            // The name dialog starts with the current project name. Its callback
                            // renames the project under the lock, then rebuilds and re-sorts the
                            // list, so under name sorting the project moves to its new place.
                            Dialogs.showNameDialog(ArchiveActivity.this, model.getProject_name(), new StringPairCallback() {
                                @Override
                                public void accept(String new_name, String other) {
                                    synchronized (ArchiveManager.archiveLock) {
                                        model.changeProjectName(new_name);
                                    }
                                    ArchiveActivity.this.reloadArchive(false, false);
                                }
                            });
                            return true;
                        default:
                            return false;
                    }
                }
            }
        });
        //////////////////
        popupMenu.show();
    }

    // sorting methods: 1 - date descending, 2 - date ascending, 5 - name ascending, 6 - name descending
    private MenuItem getSortMenuItem() {
        // Maps the sort code to a position in the sort popup: 1→0, 2→1, 5→2, 6→3. Any other code
        // returns null. It reads popupMenu, so createSortPopup must have assigned it first.
        MenuItem res = null;
        if (AppSettings.sortingMethod == 2)
            res = popupMenu.getMenu().getItem(1);
        if (AppSettings.sortingMethod == 1)
            res = popupMenu.getMenu().getItem(0);
        if (AppSettings.sortingMethod == 5)
            res = popupMenu.getMenu().getItem(2);
        if (AppSettings.sortingMethod == 6)
            res = popupMenu.getMenu().getItem(3);
        return res;
    }
    /**
     * Same mapping as getSortMenuItem, but to the drawable marking the active order; any other
     * code gives null.
     */
    private Drawable getSortIcon() {
        Drawable res = null;
        if (AppSettings.sortingMethod == 2)
            res = ContextCompat.getDrawable(this, R.drawable.sort_time_ascending_active_96);
        if (AppSettings.sortingMethod == 1)
            res = ContextCompat.getDrawable(this, R.drawable.sort_time_waning_active_96);
        if (AppSettings.sortingMethod == 5)
            res = ContextCompat.getDrawable(this, R.drawable.sort_a_z_waning_active_96);
        if (AppSettings.sortingMethod == 6)
            res = ContextCompat.getDrawable(this, R.drawable.sort_a_z_ascending_active_96);
        return res;
    }
    /**
     * Puts the active-order icon on the popup item for the current sort code; called from
     * createSortPopup right after inflation.
     */
    private void updateSortIcon() {
        MenuItem m_i = getSortMenuItem();
        Drawable icon = getSortIcon();
        m_i.setIcon(icon);
    }

    /**
     * The adapter is built while holding the lock from the shared list itself, so the in-place
     * sorts below can refresh it with notifyDataSetChanged. The stored layoutManager is reattached
     * so saved scroll state still applies.
     */
    private void updateAdapter() {
        synchronized (ArchiveManager.archiveLock) {
            adapter = new ArchiveAdapter(searchView, recyclerView, ArchiveManager.archiveModels);
        }
        adapter.setListeners(shareListener, itemMenuListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * String.compareTo orders by UTF-16 code units and is case-sensitive, so "Zoo" sorts before
     * "apple" ('Z' is 90 and 'a' is 97).
     */
    final class NameComparator implements Comparator<ArchiveDataModel> {
        @Override
        public int compare(ArchiveDataModel m1, ArchiveDataModel m2) {
            return m1.getProject_name().compareTo(m2.getProject_name());
        }
    }

    /**
     * Orders by the natural ordering of the modification date, oldest first; the descending sorts
     * reverse this result.
     */
    final class DateComparator implements Comparator<ArchiveDataModel> {
        @Override
        public int compare(ArchiveDataModel m1, ArchiveDataModel m2) {
            return m1.getModificationDate().compareTo(m2.getModificationDate());
        }
    }

    /**
     * Shows a filtered list in a new adapter. The listeners map filtered positions back to archive
     * indices with indexOf, so share, rename and delete still act on the right project.
     */
    public void showSearchResults(List<ArchiveDataModel> filtered_models) {
        adapter = new ArchiveAdapter(searchView, recyclerView, filtered_models);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.setListeners(shareListener, itemMenuListener);
    }

    /**
     * Filtering runs on every text change; submit returns true, so pressing search adds no extra
     * action.
     */
    public void setupSearchListener() {
        if (searchView != null) {

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return true;
                }
                @Override
                public boolean onQueryTextChange(String query) {
                    List<ArchiveDataModel> filtered_models = new ArrayList<>();
                    synchronized (ArchiveManager.archiveLock) {
                        if (ArchiveManager.archiveModels != null && ArchiveManager.archiveModels.size() > 0) {
                            for (int i = 0; i < ArchiveManager.archiveModels.size(); i++) {
                                final ArchiveDataModel model = ArchiveManager.archiveModels.get(i);
                                // Case-insensitive substring match, so "kit" matches "Kitchen" and
                                // "My kitchen". An empty query matches every name, because
                                // contains("") is true, so clearing the field shows the full list
                                // again in its current order.
                                if (model.getProject_name().toLowerCase().contains(query.toLowerCase())) {
                                    filtered_models.add(model);
                                }
                            }
                        }
                    }
                    showSearchResults(filtered_models);
                    return true;
                }
            });
        }else AppSettings.logDebug("null se","null se");
    }

    //sort by date of  project modification in descending order(from new to older)
    public void sortByDateDescending() {
        // Collections.sort is stable; reversing it gives newest first, and projects with equal
        // dates end up in the opposite of their earlier relative order.
        synchronized (ArchiveManager.archiveLock) {
            Collections.sort(ArchiveManager.archiveModels, new DateComparator());
            Collections.reverse(ArchiveManager.archiveModels);
        }
        adapter.notifyDataSetChanged();
    }

    //sort by date of project modification in ascending order(from old to new)
    public void sortByDateAscending() {
        synchronized (ArchiveManager.archiveLock) {
            Collections.sort(ArchiveManager.archiveModels, new DateComparator());
        }
        adapter.notifyDataSetChanged();
    }

    //sort by name of the project in ascending order(from a to z)
    public void sortByNameAscending() {
        synchronized (ArchiveManager.archiveLock) {
            Collections.sort(ArchiveManager.archiveModels, new NameComparator());
        }
        adapter.notifyDataSetChanged();
    }

    //sort by name of the project in descending order(from z to a)
    public void sortByNameDescending() {
        synchronized (ArchiveManager.archiveLock) {
            Collections.sort(ArchiveManager.archiveModels, new NameComparator());
            Collections.reverse(ArchiveManager.archiveModels);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts the shared list for the current code; any code other than 1, 2, 5 or 6 leaves the
     * order unchanged. It then restores or resets the scroll position and invalidates the options
     * menu, so onCreateOptionsMenu runs again and shows the matching sort icon.
     */
    public void applySortOrder() {
        if (AppSettings.sortingMethod == 6) {
            sortByNameDescending();
        }
        if (AppSettings.sortingMethod == 1) {
            sortByDateDescending();
        }
        if (AppSettings.sortingMethod == 5) {
            sortByNameAscending();
        }
        if (AppSettings.sortingMethod == 2) {
            sortByDateAscending();
        }

        // A saved scroll state is restored after sorting; an exception from restoring is printed
        // and the list stays where it is.
        if(savedLayoutState != null) {
            try {
                layoutManager.onRestoreInstanceState(savedLayoutState);
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            recyclerView.scrollToPosition(0);
        }
        refreshOptionsMenu();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode is not checked; result code 102 from any started activity starts a new
        // project straight away, and other results are ignored.
        if (resultCode == 102) {
            openNewProject();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        // reset necessary Contour params
        Contour2D.reinit_screen_dependable_pars(AppData.screenSize.x, AppData.screenSize.y);
        Contour2D.calculate_scaled_paints_params(2000,2000);

        // drawerLayout comes from ToolbarDrawerActivity.
        drawerLayout.setScrimColor(getColor(R.color.drawer_scrim_bcg));

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        progressBar = findViewById(R.id.progress_bar);
        // Created once here and reused for every adapter, which keeps onSaveInstanceState and
        // onRestoreInstanceState tied to one object.
        layoutManager = new LinearLayoutManager(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        /////////////////
        setupButtons();

        ////////////////////////////////
        if(PermissionHelper.hasStoragePermissions(this) && StoragePaths.hasRecentProjects() && ArchiveManager.isArchiveEmpty()) {
            ////////////////////////////////
            busy = true;
            // This branch runs only with storage permission, recent projects present and an empty
            // archive. Fewer than 70 recent projects load in the background through
            // ProgressTaskRunner; 70 or more go through ArchiveManager.loadArchive with its
            // loading display. Either way, once loading ends, loadArchiveWithCallback runs as well
            // if StoragePaths reports recent projects for this context.
            if(StoragePaths.countRecentProjects()<70) {
                ProgressTaskRunner.runWithProgress(ArchiveActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        ArchiveManager.loadDefaultArchive();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        ArchiveActivity.this.busy = false;
                        ArchiveActivity.this.updateAdapter();
                        ArchiveActivity.this.applySortOrder();
                        if(StoragePaths.hasRecentProjectsAt(ArchiveActivity.this))
                            loadArchiveWithCallback();
                    }
                });
            }
            else {
                // Attaches an adapter before loading starts, so the RecyclerView has the shared
                // list while ArchiveManager.loadArchive fills it.
                updateAdapter();
                ArchiveManager.loadArchive(ArchiveActivity.this, true, new BooleanCallback() {
                    @Override
                    public void accept(boolean value) {
                        ArchiveActivity.this.busy = false;
                        updateAdapter();
                        applySortOrder();
                        if (StoragePaths.hasRecentProjectsAt(ArchiveActivity.this))
                            loadArchiveWithCallback();
                    }
                }, new IntCallback() {
                    @Override
                    public void accept(int key) {
                        // Scrolls to the index the loader reports. Posting to the RecyclerView
                        // defers the scroll until after its pending layout; an empty archive is
                        // skipped.
                        if (!ArchiveManager.isArchiveEmpty()) {
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.scrollToPosition(key);
                                }
                            });
                        }
                    }
                });
            }
            ////////////////////////////////
        }else {
            // Reached when the permission is missing, StoragePaths reports no recent projects, or
            // the archive is already filled. An empty archive with recent projects at this context
            // is loaded. Otherwise an empty list opens a new project at once, but only when the
            // user came from StartActivity or HelpIntroActivity.
            if(StoragePaths.hasRecentProjectsAt(this) && ArchiveManager.isArchiveEmpty())
                loadArchiveAfterCheck();
            else {
                synchronized (ArchiveManager.archiveLock) {
                    if (ArchiveManager.archiveModels.size() == 0 && (cameFrom.contentEquals(StartActivity.class.getSimpleName()) || cameFrom.contentEquals(HelpIntroActivity.class.getSimpleName()))) {
                        openNewProject();
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.archive_toolbar_menu, menu);

        // Posted so that it runs after the menu has been laid out, when findViewById can find the
        // sort action view used as the popup anchor. Since each menu invalidation repeats this,
        // searchView and popupMenu are replaced every time.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                sortButton = findViewById(R.id.sort);
                searchView = (SearchView) menu.findItem(R.id.search).getActionView();
                createSortPopup(sortButton);
            }
        });

        // Marks the toolbar sort button with the icon for the current order; getSortIcon gives
        // null for an unknown code.
        menu.findItem(R.id.sort).setIcon(getSortIcon());
        searchMenuItem = menu.findItem(R.id.search);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Hides the sort button while the search field is open and reveals the toolbar
                // from the right, or from the left in RTL.
                menu.findItem(R.id.sort).setVisible(false);
                animateSearchToolbar(1, true, true);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Brings back the sort button, rebuilds the menu and re-applies the sort order
                // when the search field closes.
                if (searchMenuItem.isActionViewExpanded()) {
                    menu.findItem(R.id.sort).setVisible(true);
                    animateSearchToolbar(1, false, false);
                    refreshOptionsMenu();
                    applySortOrder();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    ///////////////////
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the shared archive, so the next ArchiveActivity finds it empty and loads it
        // again.
        ArchiveManager.clearArchive();
    }
    ///////////////////

    private void refreshOptionsMenu() {
        // Makes the action bar rebuild its menu, which runs onCreateOptionsMenu again.
        getSupportActionBar().invalidateOptionsMenu();
    }

    /**
     * Double-press to exit. A back press at t=0 shows the toast and sets exitPending; another at
     * t=2000 (within 3000 ms) exits. A press at t=4000 instead shows the toast again and restarts
     * the window.
     */
    private long lastBackPressTime;
    private boolean exitPending = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open drawer takes the back press first and only closes, without counting toward
            // exit.
            if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                return true;
            }
            if (!exitPending || (System.currentTimeMillis() - lastBackPressTime) > 3000) {
                Toasts.showToastOnUiThread(this, R.string.press_again_to_exit,Toast.LENGTH_SHORT);
                lastBackPressTime = System.currentTimeMillis();
                exitPending = true;
                return false;
            }
            exitPending = false;
            Toasts.cancelCurrentToast();
            // Finishes this activity and those below it in the task with the same affinity, then
            // falls through to super.onKeyDown.
            finishAffinity();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort:
                // sortButton and popupMenu are assigned in the runnable posted from
                // onCreateOptionsMenu.
                showSortingMenu(sortButton);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Collapsing an open search fires the collapse listener, which re-sorts the list.
        // searchView is null until the posted menu runnable has run, while searchMenuItem is set
        // synchronously in onCreateOptionsMenu.
        if(searchView != null) {
            if (searchMenuItem.isActionViewExpanded())
                searchMenuItem.collapseActionView();
        }
        // Saved here and restored by applySortOrder on the next reload.
        savedLayoutState = layoutManager.onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides the bar that openNewProject shows before it leaves.
        if(progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);

        // While an initial load is running, nothing more happens. Otherwise the archive is read
        // again only when the shared list is empty, for example after onDestroy cleared it; a
        // filled list is just rebuilt and re-sorted.
        if(busy)
            return;

        ////////////////
        reloadArchive(ArchiveManager.isArchiveEmpty(), true);
        ////////////////
    }

    ////////////////
    public void openNewProject() {
        // Shows progress, deletes old videos and drops the saved scroll state so the list opens at
        // the top on return. It then starts ARMainActivity with request code 91; a result code of
        // 102 leads back here through onActivityResult.
        progressBar.setVisibility(View.VISIBLE);

        StoragePaths.deleteOldVideos();
        savedLayoutState = null;

        // launch ARMainActivity
        final Intent create_intent = new Intent(ArchiveActivity.this, ARMainActivity.class);
        create_intent.putExtra("came from", ArchiveActivity.class.getSimpleName());
        startActivityForResult(create_intent, 91);
    }

    /**
     * Each choice stores its code (name A→Z 5, Z→A 6, oldest first 2, newest first 1), clears the
     * scroll state so the list jumps to the top, saves the code under "Sorting Method" and
     * re-sorts. Unknown item ids return true and change nothing.
     */
    private void createSortPopup(View v) {
        ContextThemeWrapper wrapper = new ContextThemeWrapper(ArchiveActivity.this, R.style.CustomPopupTheme);
        popupMenu = new PopupMenu(wrapper, v);
        popupMenu.getMenuInflater().inflate(R.menu.archive_sort_methods, popupMenu.getMenu());
        updateSortIcon();
        forceShowIcons(popupMenu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sortByNameAscending:
                        AppSettings.sortingMethod = 5;
                        break;
                    case R.id.sortByNameDescending:
                        AppSettings.sortingMethod = 6;
                        break;
                    case R.id.sortByTimeAscending:
                        AppSettings.sortingMethod = 2;
                        break;
                    case R.id.sortByTimeDescending:
                        AppSettings.sortingMethod = 1;
                        break;
                    default:
                        return true;
                }
                savedLayoutState = null;
                AppSettings.saveInt("Sorting Method", AppSettings.sortingMethod);
                applySortOrder();
                return true;
            }
        });
    }
    /**
     * Assigned only in createSortPopup, and read by getSortMenuItem and showSortingMenu.
     */
    PopupMenu popupMenu;
    /**
     * Requires createSortPopup to have run, since it alone assigns popupMenu.
     */
    public void showSortingMenu(View v){
        popupMenu.show();
    }
    ////////////////

}
