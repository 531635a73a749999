/*
 * Shows one archived plan project and lets the user rename, delete or share it; the project is
 * picked by the "Doc key" intent extra as an index into ArchiveManager.archiveModels. onCreate
 * binds the views, fills the area and perimeter rows, wires the listeners and, for PLAN projects,
 * loads the stored images through ProgressTaskRunner. If the project's units differ from the
 * global RulerOverlay.unit, rebuildPlan re-renders the images in that unit. Sharing runs
 * SaveImageTask, which stacks the floor image over a snapshot of the values panel, saves it as a
 * JPEG and passes it to PlanShareHelper. onCreate sets hasWalls to false, so only the floor page
 * exists.
 */
package com.alreno.arplanlite.document;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler;
import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.archive.ArchiveManager;
import com.alreno.arplanlite.archive.structures.ArchiveDataModel;
import com.alreno.arplanlite.archive.structures.PlanSavedData;
import com.alreno.arplanlite.help_activities.FullScreenFragmentActivity;
import com.alreno.arplanlite.plan.PlanData;
import com.alreno.arplanlite.plan.PlanRenderer;
import com.alreno.arplanlite.plan.PlanShareHelper;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.settings.StoragePaths;
import com.alreno.arplanlite.ui.ActivatableImageView;
import com.alreno.arplanlite.util.BitmapLoader;
import com.alreno.arplanlite.util.Dialogs;
import com.alreno.arplanlite.util.FileUtils;
import com.alreno.arplanlite.util.ProgressTaskRunner;
import com.alreno.arplanlite.util.TextFiles;
import com.alreno.arplanlite.util.Toasts;
import com.alreno.arplanlite.callbacks.StringPairCallback;
import com.alreno.arplanlite.callbacks.TouchUpListener;

public class ShareDocumentActivity extends FullScreenFragmentActivity {

    /**
     * Archive entry at docIndex; savedData is its saved data, cast to PlanSavedData in onCreate.
     */
    private ArchiveDataModel project;
    private PlanSavedData savedData;
    /**
     * Children of valuesContainer in layout order. fillValues puts the area in row 0 and the
     * perimeter in row 1 and hides the rest, and the scroll hint jumps to the last row.
     */
    private LinearLayout[] valueRows;
    private LinearLayout valuesContainer;
    private TextView unitsView;

    /**
     * Set by the first runnable of loadPlanImages or rebuildPlan and read by the follow-up
     * runnable; wallsBitmap stays null while hasWalls is false. PlanPagerAdapter reads these
     * bitmaps when it creates pages, so new images need a new adapter.
     */
    private Bitmap floorBitmap, wallsBitmap;
    /**
     * Index into ArchiveManager.archiveModels taken from the intent; it is also the entry removed
     * on delete.
     */
    private int docIndex;

    /**
     * The dismissal is posted to the UI thread, so this can be called from any thread. The
     * isShowing check and the caught exception stop a failed dismissal from crashing the share
     * flow.
     */
    private void hideProgress(ProgressDialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (dialog != null && dialog.isShowing()) dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Keeps three copies of the name in step: the header label, the in-memory model and the name
     * file inside the project folder.
     */
    private void renameProject(String newVal, String oldVal) {
        docNameView.setText(newVal);
        project.setProjectName(newVal);
        TextFiles.writeTextFile(project.getPathToFolder() + ArchiveDataModel.project_name_filename, newVal);
    }

    private TextView docNameView;
    private ActivatableImageView shareButton, closeButton, deleteButton;
    private PlanPagerAdapter pagerAdapter;
    private CustomViewPager pager;
    public RelativeLayout planDataLayout;

    /**
     * Unit of the shown values, read from the first contour. unitScale is its factor from
     * RulerOverlay.getUnitScale, applied once to lengths and squared for area.
     */
    private RulerOverlay.Unit units;
    private float unitScale;
    private boolean hasWalls;

    /**
     * Static, so every instance shares it. onCreate sets it to 1 without walls or 3 with them, and
     * PlanPagerAdapter.getCount returns it.
     */
    private static int pageCount;


    private enum ViewMode {FLOOR}

    private ViewMode viewMode;

    private ScrollView valuesScroll;

    /**
     * Re-renders the plan in the globally selected unit. The first runnable converts the contours,
     * renders the floor (and the walls when present) from a new PlanData built from them, stores
     * the images in the project and restores its saved data. The second refreshes the units,
     * labels and values, then installs a fresh adapter so the pages pick up the new bitmaps.
     */
    private void rebuildPlan() {
        ProgressTaskRunner.runWithProgress(this, new Runnable() {
            @Override
            public void run() {
                PlanData planData = savedData.getPlanData();
                // Converts to RulerOverlay.unit, the unit chosen through the units label;
                // afterwards the first contour's units are read back to update unitScale.
                planData.changeContoursMetricSystem(RulerOverlay.unit);
                floorBitmap = PlanRenderer.renderFloorPlan(new PlanData(planData));
                if (hasWalls) {
                    wallsBitmap = PlanRenderer.renderWallsEvolvent(new PlanData(planData));
                }

                project.update_floor_plan_image(floorBitmap);
                project.update_walls_evolvent_image(wallsBitmap);
                project.restore_saveddata(ShareDocumentActivity.this);
            }
        }, new Runnable() {
            @Override
            public void run() {
                units = savedData.getPlanData().contours.get(0).units;
                unitScale = RulerOverlay.getUnitScale(units);
                unitsView.setText(AppData.getUnitLabel(units));
                fillValues();

                pagerAdapter = new PlanPagerAdapter(getSupportFragmentManager());
                pager.setAdapter(pagerAdapter);
                // Also returns the pager to page 0 in FLOOR mode.
                updateViewModeButtons();
                scrollValuesIntoView();
            }
        });
    }

    /**
     * Writes the labels and values into the first two rows. Area is multiplied by unitScale twice
     * and perimeter once. With unitScale 2, a floor_area of 3 shows as 12 and a perimeter of 5 as
     * 10, each followed by the unit's area or length suffix.
     */
    private void fillValues() {
        TextView title_tv, value_tv;
        title_tv = valueRows[0].findViewById(R.id.value_title_tv);
        value_tv = valueRows[0].findViewById(R.id.value_tv);
        title_tv.setText(AppData.areaLabel + ":");
        value_tv.setText(RulerOverlay.formatValue(savedData.getPlanData().floor_area * unitScale * unitScale, units) + RulerOverlay.getAreaLabel(units));

        title_tv = valueRows[1].findViewById(R.id.value_title_tv);
        value_tv = valueRows[1].findViewById(R.id.value_tv);
        title_tv.setText(AppData.perimeterLabel + ":");
        value_tv.setText(RulerOverlay.formatValue(savedData.getPlanData().perimeter * unitScale, units) + RulerOverlay.getUnitSuffix(units));

        // Rows after the first two get no value, so they are hidden.
        for (int i = 2; i < valueRows.length; i++) {
            valueRows[i].setVisibility(View.GONE);
        }
    }

    /**
     * Loads the stored plan images from their saved paths. If the floor image is missing, the
     * error toast shows and the pager stays empty. Otherwise the pager is filled; when the stored
     * units differ from the global unit, rebuildPlan converts everything, and if not, the scroll
     * hint may run.
     */
    private void loadPlanImages() {
        ProgressTaskRunner.runWithProgress(this, new Runnable() {
            @Override
            public void run() {
                floorBitmap = BitmapLoader.loadBitmap(savedData.getPath_to_plan_image());
                wallsBitmap = hasWalls ? BitmapLoader.loadBitmap(savedData.getPath_to_walls_evolvent_image()) : null;
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (floorBitmap == null) {
                    Toasts.showErrorToast(ShareDocumentActivity.this);
                } else {
                    pagerAdapter = new PlanPagerAdapter(getSupportFragmentManager());
                    pager.setAdapter(pagerAdapter);
                    pager.setCurrentItem(0);

                    if (units != RulerOverlay.unit) {
                        rebuildPlan();
                    } else {
                        scrollValuesIntoView();
                    }
                }
            }
        });
    }

    /**
     * One-shot flag set in onCreate. Both loadPlanImages and rebuildPlan reach
     * scrollValuesIntoView, and this flag keeps the hint to one run per activity.
     */
    private boolean needsScroll;

    /**
     * Shows that the values panel scrolls: after the next layout it jumps to the last row, then
     * after 500 ms it animates back to the top over 1000 ms. The flag is cleared before the
     * hasWalls check, so without walls the hint is skipped for good. When it does run, AppSettings
     * records it as shown.
     */
    private void scrollValuesIntoView() {
        if (!needsScroll) return;
        needsScroll = false;

        if (!hasWalls) return;

        AppSettings.valuesScrollingShown = true;
        AppSettings.saveBoolean("values scrolling showed", true);

        valuesContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the jump happens on the first layout pass only.
                valuesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                LinearLayout row = valueRows[valueRows.length - 1];
                valuesScroll.scrollTo((int) row.getX(), (int) row.getY());

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed runnable can fire after the activity closes, so it stops if
                        // the activity is finishing or destroyed.
                        if (isFinishing()) return;
                        if (isDestroyed()) return;

                        ObjectAnimator anim = ObjectAnimator.ofInt(valuesScroll, "scrollY", 0);
                        anim.setDuration(1000);
                        anim.start();
                    }
                }, 500);

            }

        });
    }

    /**
     * Paints the button for the current mode white and the others in the toolbar colour; the casts
     * need all three views to be CardViews in the layout. Without walls, the walls and 3D buttons
     * are hidden.
     */
    private void updateViewModeButtons() {
        switch (viewMode) {
            case FLOOR:
                // Keeps the pager on page 0 to match FLOOR mode.
                pager.setCurrentItem(0);
                ((CardView) floorButton).setCardBackgroundColor(Color.WHITE);
                ((CardView) wallsButton).setCardBackgroundColor(getColor(R.color.toolbar_archive_bcg));
                ((CardView) mode3dButton).setCardBackgroundColor(getColor(R.color.toolbar_archive_bcg));
                break;
            default:
                break;
        }

        if (!hasWalls) {
            mode3dButton.setVisibility(View.GONE);
            wallsButton.setVisibility(View.GONE);
        }
    }

    private View floorButton, wallsButton, mode3dButton;

    /**
     * Wires the units label, page changes, the name button and the share, close and delete
     * buttons; onCreate calls it after the views are found.
     */
    private void setupListeners() {
        unitsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the global unit; the label updates now, and rebuildPlan converts and
                // re-renders the plan in the new unit.
                RulerOverlay.cycleUnit();
                unitsView.setText(AppData.getUnitLabel(RulerOverlay.unit));
                rebuildPlan();
            }
        });

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Any selected page switches back to FLOOR, the only mode.
                viewMode = ViewMode.FLOOR;
                updateViewModeButtons();
            }


            @Override
            public void onPageScrolled(int position, float offset, int offsetPx) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        ((ActivatableImageView) findViewById(R.id.share_doc_name_aiv)).setOnTouchUpListener(new TouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // The dialog calls back with the new name and the old name; renameProject saves
                // the new one.
                Dialogs.showNameDialog(ShareDocumentActivity.this, project.getProject_name(), new StringPairCallback() {
                    @Override
                    public void accept(String newVal, String oldVal) {
                        renameProject(newVal, oldVal);
                    }
                });
            }
        });


        shareButton.setOnTouchUpListener(new TouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                // Only PLAN projects can be shared; other types do nothing here.
                switch (project.getType()) {
                    case PLAN:
                        new SaveImageTask().execute();
                        break;
                    default:
                        break;
                }
            }
        });

        closeButton.setOnTouchUpListener(new TouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                finish();
            }
        });

        deleteButton.setOnTouchUpListener(new TouchUpListener() {
            @Override
            public void onTouchUp(View v) {
                showDeleteDialog();
            }
        });
    }

    /**
     * Builds and shares one image. onPreExecute snapshots the values panel on the UI thread.
     * doInBackground stacks the floor image above that snapshot and saves the result as a JPEG at
     * the temp path. onPostExecute hides the dialog, then either shares the file or shows the
     * error toast. failed carries any failure from the background step to the UI.
     */
    public class SaveImageTask extends AsyncTask<Void, Void, Void> {
        public ProgressDialog progressDialog;
        public String sharePath;
        private boolean failed;
        public Bitmap shareBitmap;
        private Bitmap vb;

        private ProgressDialog createLoadingDialog() {
            ProgressDialog progressDialog = new ProgressDialog(ShareDocumentActivity.this, R.style.AlertDialogStyle);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getResources().getString(R.string.loading));
            return progressDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = createLoadingDialog();
            Dialogs.showFullscreenProgress(progressDialog, ShareDocumentActivity.this);

            failed = false;

            // The values panel is drawn here, on the UI thread that owns the views. Uses the size
            // of the scroll view's only child, so the whole values content is captured, not just
            // the visible part.
            int vw = valuesScroll.getChildAt(0).getWidth();
            int vh = valuesScroll.getChildAt(0).getHeight();
            vb = Bitmap.createBitmap(vw, vh, Bitmap.Config.ARGB_8888);

            // The scroll bar is hidden while drawing so it does not appear in the snapshot, then
            // turned back on.
            valuesScroll.setVerticalScrollBarEnabled(false);
            Canvas vc = new Canvas(vb);
            vc.drawColor(Color.WHITE);
            valuesScroll.draw(vc);
            valuesScroll.setVerticalScrollBarEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... empty) {
            // In FLOOR mode this is always floorBitmap; one that failed to load ends with the
            // error toast.
            Bitmap bm = (viewMode == ViewMode.FLOOR) ? floorBitmap : wallsBitmap;
            if (bm == null) { failed = true; return null; }
            sharePath = getSharePath();


            int vw = vb.getWidth();
            int vh = vb.getHeight();

            // assure the width is the largest
            int w = vw;
            if (bm.getWidth() > vw) {
                w = bm.getWidth();
            }

            // The image and the values are stacked, so their heights add. With a 1200x900 plan and
            // an 800x400 values snapshot, the bitmap is 1200x1300 and the values are drawn at x =
            // (1200 - 800) / 2 = 200, y = 900.
            int h = vh + bm.getHeight();

            // A large composite can run out of memory; the error is caught and ends in the error
            // toast instead of a crash.
            try {
                shareBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                failed = true;
                return null;
            }

            Canvas canvas = new Canvas(shareBitmap);

            // White is drawn first so areas outside both images are not left transparent in the
            // JPEG.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bm, 0, 0, null);
            canvas.drawBitmap(vb, (w - vw) / 2, bm.getHeight(), null);

            // A failed save is logged and reported through failed.
            try {
                FileUtils.saveBitmapAsJpeg(shareBitmap, sharePath);
            } catch (Exception ex) {
                failed = true;
                Log.e("DrawAR", ex.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            hideProgress(progressDialog);
            if (!failed) {
                PlanShareHelper.shareImage(ShareDocumentActivity.this, shareBitmap, sharePath, project.getProject_name());
            } else {
                Toasts.showErrorToast(ShareDocumentActivity.this);
            }
        }
    }

    private String getSharePath() {
        return StoragePaths.tempPlanPath;
    }

    /**
     * Asks for confirmation in a custom dialog. Yes deletes the project folder, removes the entry
     * at docIndex from ArchiveManager.archiveModels and closes the activity. Cancel or a tap on
     * the background only dismisses the dialog.
     */
    private void showDeleteDialog() {
        final View v = getLayoutInflater().inflate(R.layout.delete_dialog_layout, null);
        final Dialog mDialog = new Dialog(this, R.style.AlertDialogHeight);

        mDialog.setContentView(v);
        mDialog.setCancelable(true);

        ((TextView) v.findViewById(R.id.title_tv)).setText(getString(R.string.action_delete) + " " + project.getProject_name() + " ?");

        v.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        v.findViewById(R.id.yes_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();

                project.delete_folder();
                // Removing by index shifts every later entry down by one.
                ArchiveManager.archiveModels.remove(docIndex);

                // finishing the activity
                finish();
            }
        });
        v.findViewById(R.id.background_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        mDialog.show();
    }


    /**
     * Each page is a new PlanImageFragment: page 0 shows the floor image and any other page shows
     * the walls image. The binder attaches pinch-to-zoom to the image and turns pager swiping off
     * while the image is zoomed, so drags pan the image instead of turning the page.
     */
    private class PlanPagerAdapter extends FragmentStatePagerAdapter {
        public PlanPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {
            PlanImageFragment pif = new PlanImageFragment();
            pif.setBinder(new PlanImageFragment.ImageBinder() {
                @Override
                public void bind(final ImageView imageView, final PlanImageFragment planImageFragment) {
                    imageView.setOnTouchListener(new View.OnTouchListener() {
                        public ImageMatrixTouchHandler touchHandler = new ImageMatrixTouchHandler(imageView.getContext());
                        public final float TOLERANCE = 0.001f;

                        // Matrix captured on the first touch and used as the reference scale;
                        // later touches are compared against it.
                        private Matrix baseMatrix = null;
                        float[] mArray = new float[9];

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            boolean handled = touchHandler.onTouch(v, event);

                            final Matrix matrix = touchHandler.getImageMatrixCorrector().getMatrix();

                            // Copied so later changes to the handler's matrix leave the reference
                            // unchanged.
                            if (baseMatrix == null) baseMatrix = new Matrix(matrix);
                            baseMatrix.getValues(mArray);
                            float baseScaleX = mArray[Matrix.MSCALE_X], baseScaleY = mArray[Matrix.MSCALE_Y];

                            matrix.getValues(mArray);
                            float matrixScaleX = mArray[Matrix.MSCALE_X], matrixScaleY = mArray[Matrix.MSCALE_Y];
                            // With a base scale of 1.0, pinching to 1.5 gives a delta of 0.5,
                            // above TOLERANCE, so swiping stays off until the scale comes back to
                            // within 0.001 of 1.0.
                            float deltaScaleX = matrixScaleX - baseScaleX, deltaScaleY = matrixScaleY - baseScaleY;

                            // paging is allowed only while the image keeps its initial scale
                            if (Math.abs(deltaScaleX) < TOLERANCE && Math.abs(deltaScaleY) < TOLERANCE) {
                                pager.setEnabled(true);
                            } else {
                                pager.setEnabled(false);
                            }


                            return handled;
                        }
                    });
                }
            });

            pif.setBitmap(index == 0 ? floorBitmap : wallsBitmap);
            return pif;
        }

        @Override
        public int getCount() {
            return pageCount;
        }
    }

    /**
     * Setup order matters. The layout is set before any lookup, and pager is found before
     * updateViewModeButtons calls setCurrentItem. units and unitScale are set before fillValues,
     * and images load last, once the views and listeners exist. The project must have at least one
     * contour, since units come from the first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent receivedIntent = getIntent();
        if (receivedIntent != null) {

            // -1 marks a missing extra; any negative index closes the screen at once.
            docIndex = receivedIntent.getIntExtra("Doc key", -1);
            if (docIndex < 0) {
                finish();
                return;
            }

            needsScroll = true;

            setContentView(R.layout.share_doc_layout);

            viewMode = ViewMode.FLOOR;

            valuesContainer = findViewById(R.id.values_container_ll);
            valueRows = new LinearLayout[valuesContainer.getChildCount()];
            for (int i = 0; i < valuesContainer.getChildCount(); i++) {
                valueRows[i] = (LinearLayout) valuesContainer.getChildAt(i);
            }
            valuesScroll = findViewById(R.id.values_section_sv);

            planDataLayout = findViewById(R.id.plan_data_rl);

            floorButton = findViewById(R.id.floor_ll);
            wallsButton = findViewById(R.id.walls_ll);
            mode3dButton = findViewById(R.id.mode_3d_ll);

            project = ArchiveManager.archiveModels.get(docIndex);
            savedData = (PlanSavedData) project.getSavedData();

            units = savedData.getPlanData().contours.get(0).units;
            unitScale = RulerOverlay.getUnitScale(units);

            unitsView = findViewById(R.id.units_tv);
            unitsView.setText(AppData.getUnitLabel(units));

            // Walls are always off here, which gives one page and hides the view-mode controls.
            hasWalls = false;
            pageCount = hasWalls ? 3 : 1;

            if (!hasWalls) {
                findViewById(R.id.view_mode_layout).setVisibility(View.GONE);
                findViewById(R.id.view_mode_title_tv).setVisibility(View.GONE);
            }

            docNameView = findViewById(R.id.doc_name_tv);
            docNameView.setText(project.getProject_name());

            shareButton = findViewById(R.id.share_aiv);
            closeButton = findViewById(R.id.close_aiv);
            deleteButton = findViewById(R.id.delete_aiv);
            pager = findViewById(R.id.pager);

            // INVISIBLE rather than GONE keeps the line's space in the layout.
            findViewById(R.id.split_line).setVisibility(hasWalls ? View.VISIBLE : View.INVISIBLE);

            updateViewModeButtons();

            fillValues();
            setupListeners();


            // Only PLAN projects load images; other types keep an empty pager.
            switch (project.getType()) {
                case PLAN:
                    loadPlanImages();
                    break;
                default:
                    break;
            }

        } else {
            AppSettings.logDebug("TEST", "Intent is null " + getClass().getSimpleName());
            finish();
        }

    }

}
