/*
 * Runs an AR room-measuring screen in two phases. In the first phase, each frame picks the largest
 * horizontal upward-facing plane, turns its area into a progress value and shows it, together with
 * a timed fake progress animation; reaching 100 switches the selection state to SELECTED. In the
 * second phase, each frame takes an aim hit, drives the room ruler's state machine (END to START
 * to PROCESS to CREATE_NODE), draws the aim and ruler overlays, and refreshes the plan view. UI
 * handlers (buttons, dialogs, drags) and the per-frame drawOverlay callback share roomRuler,
 * hitResult and scanState under frameLock. A closed floor or the generate button sets RENDER_PLAN,
 * which makes the next frame build, save and share the plan.
 */
package com.alreno.arplanlite;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.CustomHitResult;
import com.google.ar.core.Frame;
import com.google.ar.core.HitResult;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.PoseCS;
import com.google.ar.core.Trackable;
import com.google.ar.core.exceptions.NotTrackingException;
import com.alreno.arplanlite.archive.ArchiveManager;
import com.alreno.arplanlite.document.ShareDocumentActivity;
import com.alreno.arplanlite.plan.Contour2D;
import com.alreno.arplanlite.plan.PlanController;
import com.alreno.arplanlite.plan.PlanData;
import com.alreno.arplanlite.plan.PlanRenderer;
import com.alreno.arplanlite.realtime.AimRulerRenderer;
import com.alreno.arplanlite.realtime.NodeRenderer;
import com.alreno.arplanlite.realtime.TouchTarget;
import com.alreno.arplanlite.realtime.WallProcessor;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector2f_custom;
import com.alreno.arplanlite.realtime.ForRuler.Utils.Structures.Vector3f_custom;
import com.alreno.arplanlite.realtime.ForRuler.model.AreaRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.PolygonRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RoomRuler;
import com.alreno.arplanlite.realtime.ForRuler.model.RulerOverlay;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.settings.StoragePaths;
import com.alreno.arplanlite.ui.ActivatableImageView;
import com.alreno.arplanlite.ui.RecognitionProgressView;
import com.alreno.arplanlite.util.AdviseMessageController;
import com.alreno.arplanlite.util.Dialogs;
import com.alreno.arplanlite.util.HelpDialogFragment;
import com.alreno.arplanlite.util.ProgressTaskRunner;
import com.alreno.arplanlite.util.Toasts;
import com.alreno.arplanlite.util.TouchGestureHandler;
import com.alreno.arplanlite.util.TouchSession;
import com.alreno.arplanlite.util.Vibrations;
import com.alreno.arplanlite.util.ViewFader;
import com.alreno.arplanlite.util.WorldToScreen;
import com.alreno.arplanlite.callbacks.ActionCallback;
import com.alreno.arplanlite.callbacks.EventCallback;
import com.alreno.arplanlite.callbacks.TouchUpListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

public class ARMainActivity extends ARBaseActivity {

    /**
     * Page layouts handed to the help dialog in openHelp, one per page in this order.
     */
    private final static int[] planesHelpLayouts = {
            R.layout.help_planes_detection_1_layout,
            R.layout.help_planes_detection_2_layout,
            R.layout.help_planes_detection_3_layout,
            R.layout.help_planes_detection_4_layout
    };

    /**
     * Volatile because drawOverlay reads it every frame while UI handlers write it. It normally
     * moves from ORDINARY to RENDER_PLAN (generate button or a closed floor), then to PAUSED while
     * renderPlan saves. It returns to ORDINARY after the save callback, or when rendering throws.
     */
    public volatile ScanState scanState;
    /**
     * The one room being measured. It stays null until the first accepted tap in onScreenTapped.
     * endRulerSession, releaseRuler and the floor-removed callback set it back to null, so every
     * reader checks for null first, mostly under frameLock.
     */
    public RoomRuler roomRuler;

    /**
     * The latest aim hit, rewritten by drawOverlay on every measuring frame. It is null while a
     * drag holds ruler points or when nothing is hit. onScreenTapped reads it to decide whether a
     * tap may start or extend a shape.
     */
    private CustomHitResult hitResult = null;
    /**
     * Pose of hitResult for the current frame, or null. handleRoomTap places nodes at this pose,
     * and drawRulerOverlay uses its presence to choose between the aim drawing and the wall
     * direction ruler.
     */
    private Pose hitPose = null;
    /**
     * Recomputed each measuring frame by getSelectionHitType. It is also passed to finishFrame
     * just before renderPlan runs.
     */
    private HitType selectionHitType;

    // callback waiting for the storage permission result
    private EventCallback pendingCallback = null;

    /**
     * The stored callback runs on the UI thread from onTrackingLost, at most once per change of
     * messageState into the planes-detection state.
     */
    public void setTrackingLostCallback(EventCallback trackingLostCallback) {
        this.trackingLostCallback = trackingLostCallback;
    }

    /**
     * Suspended when tracking initializes and resumed when tracking is lost. openHelp refuses to
     * open while it is suspended, and the lost-dialog dismissal resumes it only if it has not been
     * suspended again in the meantime.
     */
    private AdviseMessageController adviseController;

    /**
     * The stored callback runs on the UI thread from onBeforeDraw, once each time messageState
     * becomes INITIALIZED.
     */
    public void setInitializedCallback(EventCallback initializedCallback) {
        this.initializedCallback = initializedCallback;
    }

    private EventCallback trackingLostCallback;
    private EventCallback initializedCallback;

    /**
     * Root of the normal UI. Every fade and delayed step ends with requestLayout on it so the
     * faded views are laid out again.
     */
    private RelativeLayout uiLayout;
    private ActivatableImageView backButton;
    private View backButtonLayout;

    private LinearLayout roomElementsMenu;

    /**
     * Result of the most recent save in renderPlan; a false value leads to the error toast.
     */
    boolean planSaved;

    private PlanController planController;
    private HelpDialogFragment helpDialog;
    private RecognitionProgressView progressView;
    /**
     * Drives the timed fake progress. It is recreated by each startProgressAnimation and cancelled
     * by cancelProgressAnimation.
     */
    private ValueAnimator progressAnimator;
    /**
     * Length of the fake progress animation in milliseconds, here 7 seconds from 0 to 100 percent.
     */
    private long animationDuration = 7000L;

    /**
     * Receives every touch event from touchHandler.onTouch, so single taps reach gestureListener
     * and, from there, onScreenTapped.
     */
    public GestureDetector gestureDetector;

    /**
     * When non-null, cancelTouch passes the session to it and then drops the reference.
     */
    private TouchTarget touchTarget;

    /**
     * Wires every button plus the tracking callbacks. It must run after onCreate has assigned
     * backButton, progressView and the layout fields, since the listeners registered here
     * dereference them. Ruler changes happen under frameLock because drawOverlay reads the same
     * ruler on every frame.
     */
    public void setupButtons(){
        findViewById(R.id.help_planes_detection_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });
        findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (frameLock) {

                    // The cancel button acts only on an idle room (state END). While a shape is
                    // being drawn, or when no room exists, it does nothing.
                    if(roomRuler==null || roomRuler.state == RulerOverlay.State.OFF)
                        return;

                    if(roomRuler.state== RulerOverlay.State.END) {
                        roomRuler.confirmDeleteLast();
                    }
                }
            }
        });
        findViewById(R.id.add_door_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (frameLock) {
                    // Doors need a measured room height. Without one, a toast appears and the mode
                    // stays unchanged. Setting DOOR while the room is idle in END means the next
                    // tap moves it to START and handleHit then calls addDoor.
                    if(!roomRuler.hasHeightMeasure()) {
                        Toasts.showToastResource(ARMainActivity.this, R.string.measure_height_firstly );
                        return;
                    }
                    roomRuler.setMode(RoomRuler.DrawMode.DOOR);
                    hideRoomMenu();
                }
                // The back button fade lasts 300 ms, so the relayout posted 400 ms later runs
                // after the fade has finished.
                showBackButton();
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiLayout.requestLayout();
                    }
                },400);
            }
        });
        // Same flow as the door button, except that the next started shape is a window and goes
        // through addWindow.
        findViewById(R.id.add_window_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (frameLock) {

                    if(!roomRuler.hasHeightMeasure()) {
                        Toasts.showToastResource(ARMainActivity.this, R.string.measure_height_firstly );
                        return;
                    }

                    roomRuler.setMode(RoomRuler.DrawMode.WINDOW);
                    hideRoomMenu();
                }
                showBackButton();
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiLayout.requestLayout();
                    }
                },400);
            }
        });
        findViewById(R.id.add_height_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The height button either offers the measure-or-type choice or, when a height
                // already exists, only shows a toast.
                if(!roomRuler.hasHeightMeasure())
                    showHeightChoiceDialog();
                else
                    Toasts.showToastResource(ARMainActivity.this, R.string.height_already_measured);
            }
        });
        findViewById(R.id.generate_plan_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronized (frameLock) {
                    // The request is accepted only from ORDINARY, so a render that is already
                    // pending (RENDER_PLAN) or saving (PAUSED) is not triggered twice. drawOverlay
                    // picks up the new state on its next frame.
                    if(scanState == ScanState.ORDINARY)
                        scanState = ScanState.RENDER_PLAN;
                }
            }
        });

        // On an idle room (END), back leaves the current draw mode and brings the element menu
        // back. During drawing (START, PROCESS or CREATE_NODE) it deletes the selected element
        // instead.
        backButton.setOnTouchUpListener(new TouchUpListener() {
            @Override
            public void onTouchUp(View v) {

                synchronized (frameLock) {

                    if(roomRuler==null || roomRuler.state == RulerOverlay.State.OFF)
                        return;

                    if(roomRuler.state== RulerOverlay.State.END) {
                        roomRuler.setMode(RoomRuler.DrawMode.NONE);
                        showRoomElementsMenu();
                        return;
                    }
                    roomRuler.deleteSelected();
                }
            }
        });

        // On tracking loss the UI returns to the plane-detection look, and selection is reset so
        // drawOverlay goes back to scanning planes. A ruler caught mid-edit is discarded behind
        // the lost dialog, and the advise messages resume only when that dialog closes.
        setTrackingLostCallback(new EventCallback() {
            @Override
            public void event() {
                AppSettings.logDebug("TEST", "start Loading Planes event");
                synchronized (frameLock) {
                    adviseController.setSuspended(false);
                    hideRoomMenu();
                    hidePlanView();
                    hideBackButton();

                    progressView.setVisibility(View.INVISIBLE);
                    setSelectionState(SelectionState.NOT_SELECTED);
                    cancelProgressAnimation();
                    uiLayout.requestLayout();

                    // The else branch covers the case where endRulerSession would return without
                    // showing a dialog, because the listener would then never run and advise would
                    // stay paused.
                    if (hasActiveRuler()) {
                        endRulerSession(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Initialization can suspend advise again before the user closes
                                // the dialog; in that case the resume is skipped.
                                if (adviseController.isSuspended()) return;
                                adviseController.resume();
                                uiLayout.requestLayout();
                            }
                        });
                    } else
                        adviseController.resume();
                }
            }
        });

        // On initialization, advise messages are paused, the progress view appears and any open
        // help is closed. Selection is reset to NOT_SELECTED, which sends drawOverlay back into
        // plane detection. A room that survived gets its element menu back.
        setInitializedCallback(new EventCallback() {
            @Override
            public void event() {
                synchronized (frameLock) {
                    adviseController.suspend();

                    progressView.setVisibility(View.VISIBLE);
                    if(helpDialog!=null && helpDialog.isVisible())
                        helpDialog.dismiss();
                    setSelectionState(SelectionState.NOT_SELECTED);
                    if (roomRuler != null)
                        showRoomElementsMenu();
                    else
                        hideRoomMenu();
                    cancelProgressAnimation();
                    uiLayout.requestLayout();
                }
                // Called outside the lock. startProgressAnimation cancels any running animation
                // itself and resets the progress view before starting again.
                startProgressAnimation();
            }
        });
    }
    /**
     * Each fade helper below runs a ViewFader fade of fixed length and relayouts uiLayout from the
     * completion callback, so the layout matches the final visibility.
     */
    private void hideBackButton(){
        ViewFader.fadeOut(backButtonLayout, 300, 0, new ActionCallback() {
            @Override
            public void perform() {
                uiLayout.requestLayout();
            }
        });
    }
    private void showBackButton(){
        ViewFader.fadeIn(backButtonLayout, 300, 0, new ActionCallback() {
            @Override
            public void perform() {
                uiLayout.requestLayout();
            }
        });
    }
    /**
     * Takes frameLock while fetching the plan view from planController, which is also refreshed
     * from the frame callback.
     */
    private void hidePlanView(){
        synchronized (frameLock) {
            ViewFader.fadeOut(planController.getPlanView(), 300, 0, new ActionCallback() {
                @Override
                public void perform() {
                    uiLayout.requestLayout();
                }
            });
        }
    }
    /**
     * Fades the plan view in only when the plan view setting is on; otherwise its current
     * visibility is left as it is.
     */
    private void showPlanViewIfNeeded(){
        synchronized (frameLock) {
            if (AppSettings.showPlanView)
                ViewFader.fadeIn(planController.getPlanView(), 300, 0, new ActionCallback() {
                    @Override
                    public void perform() {
                        uiLayout.requestLayout();
                    }
                });
        }
    }
    /**
     * Door and window buttons appear only after a height exists, and the height button only
     * before. Exactly one of these two groups is visible at a time.
     */
    private void showRoomElementsMenu(){
        AppSettings.logDebug("ANIM","input to (show_room_elements_menu)");
        findViewById(R.id.add_door_btn).setVisibility(roomRuler.hasHeightMeasure() ? View.VISIBLE : View.GONE);
        findViewById(R.id.add_window_btn).setVisibility(roomRuler.hasHeightMeasure() ? View.VISIBLE : View.GONE);
        findViewById(R.id.add_height_btn).setVisibility(roomRuler.hasHeightMeasure() ? View.GONE : View.VISIBLE);
        hideBackButton();
        hideBackButton();
        ViewFader.fadeIn(roomElementsMenu, 300, 0, new ActionCallback() {
            @Override
            public void perform() {
                uiLayout.requestLayout();
            }
        });
    }
    /**
     * Uses a 200 ms fade-out, which is shorter than the 300 ms used when showing the menu.
     */
    private void hideRoomMenu() {
        AppSettings.logDebug("ANIM", "input to (hide_room_elements_menu)");
        ViewFader.fadeOut(roomElementsMenu, 200, 0, new ActionCallback() {
            @Override
            public void perform() {
                uiLayout.requestLayout();
            }
        });
    }
    /**
     * The settings callback is posted to the UI thread before touching views, so the fade runs
     * there whatever thread calls it.
     */
    private void openSettings(){
        AppSettings.showSettingsDialog(this, new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!AppSettings.showPlanView)
                            hidePlanView();
                        else
                            showPlanViewIfNeeded();
                    }
                });
            }
        });
    }
    /**
     * Refuses while advise is suspended, that is after tracking initialized. Because the
     * initialized callback also dismisses a visible help dialog, help is only available during
     * detection.
     */
    private void openHelp(){

        synchronized (frameLock) {
            if (adviseController.isSuspended()) return;

            helpDialog = new HelpDialogFragment();
            helpDialog.setPageLayouts(planesHelpLayouts);
            helpDialog.show(getSupportFragmentManager(), "theme");
        }

    }

    /**
     * Builds a dialog for typing the room height. The field is prefilled with the stored height,
     * or 0.0 when none exists, and the label shows the current RulerOverlay unit. The label cycles
     * through units and converts the typed number, and the accept button converts back and stores
     * the height.
     */
    private void showHeightInputDialog() {
        //prepare dialog
        View dialogView = getLayoutInflater().inflate(R.layout.input_height_layout, null);
        final EditText heightField = dialogView.findViewById(R.id.height_value_et);
        final TextView unitLabel = dialogView.findViewById(R.id.height_metric_sys_tv);

        synchronized (frameLock) {
            heightField.setText(String.valueOf(roomRuler.hasHeightMeasure() ? roomRuler.getHeight() : 0.0f));
            unitLabel.setText(AppData.getUnitLabel(RulerOverlay.unit));
        }
        unitLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the label converts the typed number by the ratio of the new and old
                // unit scales. With scales 1 and 100, for example, 2.5 becomes 2.5 × 100 / 1 =
                // 250.0.
                RulerOverlay.Unit oldUnit = AppData.parseUnit(unitLabel.getText().toString());
                RulerOverlay.Unit nextUnit = RulerOverlay.getNextUnit(oldUnit);

                float oldUnitScale = RulerOverlay.getUnitScale(oldUnit);
                float nextUnitScale = RulerOverlay.getUnitScale(nextUnit);
                float scaleConvert = nextUnitScale / oldUnitScale;

                String heightText = heightField.getText().toString();
                unitLabel.setText(AppData.getUnitLabel(nextUnit));
                try {
                    heightField.setText(String.valueOf(Float.parseFloat(heightText) * scaleConvert));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                    heightField.setText(String.valueOf(0));
                }
                Vibrations.vibrate(ARMainActivity.this, 4);
            }
        });

        final Dialog dialog = new Dialog(this, R.style.AlertDialogHeight);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        // The resize mode lets the window shrink above the soft keyboard instead of being covered
        // by it. It is set again just before show.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        heightField.setFocusable(true);
        heightField.setFocusableInTouchMode(true);
        heightField.setCursorVisible(true);
        heightField.requestFocus();

        // When the field loses focus, a value below 0.001 is rejected: a toast appears and the
        // text resets to 0. This includes zero, negatives and unparsable text, since h stays 0 on
        // a parse failure. The dialog stays open.
        heightField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    synchronized (frameLock) {
                        float h = 0;

                        try {
                            h = Float.parseFloat(heightField.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (h < 1e-3f) {
                            Toasts.showToastResource(ARMainActivity.this, R.string.wrong_value);
                            heightField.setText(String.valueOf(0));
                        }
                    }
                }
            }
        });

        //setup cancel button
        dialogView.findViewById(R.id.cancel_height_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        //setup accept button
        dialogView.findViewById(R.id.accept_height_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The dialog closes before validation, so a rejected value only produces the
                // toast.
                dialog.dismiss();

                synchronized (frameLock) {
                    if (roomRuler == null) return;

                    String unitText = unitLabel.getText().toString();
                    String heightText = heightField.getText().toString();

                    RulerOverlay.Unit unit = AppData.parseUnit(unitText);

                    // Converts back to ruler units by dividing by the unit scale. With scale 100,
                    // "250" becomes 250 × (1 / 100) = 2.5.
                    float unitScale = 1.0f / RulerOverlay.getUnitScale(unit);
                    float height = 0;

                    try {
                        height = Float.parseFloat(heightText) * unitScale;
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }

                    // The same 0.001 floor as the focus check. A parse failure leaves height at 0
                    // and is rejected here too.
                    if (height < 1e-3f) {
                        Toasts.showToastResource(ARMainActivity.this, R.string.wrong_value);
                        heightField.setText(String.valueOf(0));
                    } else {
                        final float enteredHeight = height;
                        // The height is stored through runOnGlThread, so it changes on the
                        // rendering side. Only after that does the menu refresh on the UI thread,
                        // so the door and window buttons appear once hasHeightMeasure is true.
                        runOnGlThread(new Runnable() {
                            @Override
                            public void run() {
                                roomRuler.setRoomHeight(enteredHeight);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRoomElementsMenu();
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        dialogView.findViewById(R.id.background_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }
    /**
     * Offers two ways to get the room height: measuring it live in HEIGHT mode, or opening
     * showHeightInputDialog to type it.
     */
    private void showHeightChoiceDialog(){

        View dialogView = getLayoutInflater().inflate(R.layout.height_input_layout, null);
        final Dialog dialog = new Dialog(this, R.style.AlertDialogHeight);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        dialogView.findViewById(R.id.measure_height_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                synchronized (frameLock) {

                    // Checked again because a height may have been stored after the dialog opened.
                    if (roomRuler.hasHeightMeasure()) {
                        Toasts.showToastResource(ARMainActivity.this, R.string.height_already_measured);
                        return;
                    }

                    roomRuler.setMode(RoomRuler.DrawMode.HEIGHT);

                    hideRoomMenu();

                    // Uses the room ruler's own hit as the aim and simulates a tap. With the room
                    // idle in END, onScreenTapped moves it to START, so the next frame's handleHit
                    // calls startHeightMeasure. The nested frameLock acquisition is allowed
                    // because Java monitors are reentrant.
                    hitResult = roomRuler.getHitResult();
                    onScreenTapped();

                    // Every wall gets a measure-start notice here. The HEIGHT branch of
                    // finishRulerEdit sends the matching end notice.
                    for (RoomRuler.Wall wall : roomRuler.getWalls())
                        (new WallProcessor()).onMeasureStart(wall);
                }
                // Showing the back button and relayouting 400 ms later follows the same timing as
                // the door and window buttons.
                showBackButton();
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        uiLayout.requestLayout();
                    }
                },400);
            }
        });

        dialogView.findViewById(R.id.enter_height_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showHeightInputDialog();
            }
        });

        dialogView.findViewById(R.id.background_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Finds the aim on the floor. Once a plane is selected, the screen center is ignored: the
     * selected pose is moved onto the plane center and, with rotate90 on, snapped to wall
     * directions and then to a corner. Otherwise the screen center is hit-tested; on a 1080×1920
     * surface that is (540, 960).
     */
    private CustomHitResult findHitResult(Frame frame){
        int w = surfaceView.getWidth(), h = surfaceView.getHeight();
        Vector2f_custom xy = new Vector2f_custom(0.5f * w, 0.5f * h);

        if (selectionState == SelectionState.SELECTED) {
            Pose pose = RulerOverlay.getCenterPoseOnPlane(planeSelection.getSelectedPose());
            if (roomRuler != null && AppSettings.rotate90) {
                final Pose r90Pose = roomRuler.snapToWallDirection(pose);
                pose = roomRuler.snapToCorner(r90Pose);
            }

            // Snapping can produce null, which means no aim for this frame.
            return pose == null ? null : new CustomHitResult(pose, planeSelection.getPlaneCenterPose(), null, false);
        }

        // ARCore returns hits ordered by distance, so the first hit that lies inside a horizontal
        // upward-facing plane's polygon wins. Hits outside every polygon give null.
        List<HitResult> hitResults = frame.hitTest(xy.x, xy.y);
        for (HitResult hit : hitResults) {
            Trackable trackable = hit.getTrackable();
            if (trackable instanceof Plane) {

                Plane plane = (Plane) trackable;
                if (plane.isPoseInPolygon(hit.getHitPose()) && plane.getType() == Plane.Type.HORIZONTAL_UPWARD_FACING)
                    return new CustomHitResult(hit.getHitPose(), ((Plane) hit.getTrackable()).getCenterPose(), null, false);
            }
        }

        return null;
    }

    /**
     * Only a ruler that exists and is mid-edit (not END) is discarded. The lost dialog then calls
     * the listener when it closes. Idle or absent rulers return at once without calling the
     * listener.
     */
    private void endRulerSession(final DialogInterface.OnDismissListener listener){

        synchronized (frameLock) {
            if (!(roomRuler != null && roomRuler.state != RulerOverlay.State.END)) return;

            roomRuler.state = RulerOverlay.State.END;
            roomRuler.onReset();
            roomRuler = null;

            showLostDialog(listener);
        }

    }

    /**
     * Advances the room ruler state machine once per frame; drawOverlay calls it while holding
     * frameLock. START begins a shape, PROCESS follows the aim and checks for auto-close, and
     * CREATE_NODE places a node. Nothing happens without a room, in END, or without an aim pose.
     */
    private void handleHit(Frame frame, CustomHitResult hit, Pose pose){
        long start = System.currentTimeMillis();
        boolean hasPose = pose != null;

        if(AppSettings.busy && AppSettings.debugLogging){
            Log.e("TIME", "    hit test time = " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
        }
        if(roomRuler==null) return;
        if ((roomRuler.state == RulerOverlay.State.END) || (!hasPose)) return;

        switch (roomRuler.state) {
            case START:
                // The first START attaches the room to the plane selection at the aim. Later
                // STARTs begin a height measure, door or window according to the mode, and FLOOR
                // or NONE start nothing new. Every path moves to PROCESS and vibrates once.
                if (!roomRuler.isInitialized()) {
                    roomRuler.attachSession(planeSelection, pose);
                }

                else {
                    if(roomRuler.getMode() == RoomRuler.DrawMode.HEIGHT)    roomRuler.startHeightMeasure(pose);
                    else if (roomRuler.getMode() == RoomRuler.DrawMode.DOOR)  roomRuler.addDoor(pose);
                    else if (roomRuler.getMode() == RoomRuler.DrawMode.WINDOW)  roomRuler.addWindow(pose);
                }
                roomRuler.state = RulerOverlay.State.PROCESS;

                Vibrations.vibrateOnUiThread(this, 1);

                break;
            case PROCESS:
                handleRulerPose(roomRuler, pose);
                break;
            case CREATE_NODE:
                handleRoomTap(roomRuler);
                break;
            default:
                break;
        }
    }
    /**
     * Closes a frame: the ruler renderer is drawn, the hit hook runs, and the plan view refreshes.
     * drawOverlay also calls it just before renderPlan so the last frame is drawn.
     */
    private void finishFrame(Frame frame, CustomHitResult hit, HitType type){
        rulerRenderer.draw();
        onHitUpdate(hit, type);
        planController.refresh();
    }

    public void onHitUpdate(CustomHitResult hit, HitType type) {

    }

    /**
     * Synchronized on the activity, not on frameLock. drawOverlay and getSelectionHitType read
     * selectionState without either lock.
     */
    public synchronized void setSelectionState(SelectionState state){
        selectionState =state;
    }

    /**
     * At the start of a drag, finds the visible screen point nearest the finger among unlocked
     * rulers, within majorTickLength×100 pixels. It records that ruler index and point index in
     * the session and marks the ruler visible. Points of other rulers on the same plane selection
     * within minorTickLength of that point are grabbed too, so shared corners move together.
     */
    public void acquireTouches(MotionEvent event, TouchSession session) {
        synchronized (frameLock) {

            float x = event.getX(session.pointerIndex);
            float y = event.getY(session.pointerIndex);

            List<RulerOverlay> rulers = RulerOverlay.getRulers(roomRuler);
            // The last ruler in the list counts as the current drawing. While it is active, or
            // when there are no rulers, nothing is grabbed.
            RulerOverlay lastRuler = (rulers.size() > 0) ? rulers.get(rulers.size() - 1) : null;
            if (lastRuler == null || lastRuler.isActive()) {
                return;
            }

            int rulerIndex = -1;
            RulerOverlay nearestRuler = null;
            WorldToScreen.ProjectedPoint nearestPoint = null;
            int pointIndex = -1;
            float minD = Float.MAX_VALUE;

            boolean anyInReach = false;
            for (int i = 0; i < rulers.size(); i++) {
                RulerOverlay ruler = rulers.get(i);
                if (RulerOverlay.isLocked(ruler)) {
                    continue;
                }

                List<WorldToScreen.ProjectedPoint> points = ruler.getAllScreenPoints();
                for (int j = 0; j < points.size(); j++) {
                    WorldToScreen.ProjectedPoint point = points.get(j);
                    float d = point.point.distance(x, y);
                    if (point.visible && d < RulerOverlay.majorTickLength*100) {
                        if (minD > d) {
                            minD = d;

                            rulerIndex = i;
                            pointIndex = j;
                            nearestRuler = ruler;
                            nearestPoint = point;
                        }
                        anyInReach = true;
                    }
                }
            }

            // anyInReach is set only together with a new minimum, so nearestRuler and nearestPoint
            // are non-null here.
            if (anyInReach) {
                session.indices.add(Integer.valueOf(rulerIndex));
                session.ids.add(Integer.valueOf(pointIndex));
                nearestRuler.visibility = RulerOverlay.Visibility.ON;
                nearestRuler.selectedIndices.add(Integer.valueOf(pointIndex));

                // also grab the matching points of other rulers lying under the same touch
                for (int i = 0; i < rulers.size(); i++) {
                    RulerOverlay ruler = rulers.get(i);

                    // The negated notEqual selects rulers on the same plane selection as the
                    // nearest one. The nearest ruler itself is excluded, so it contributes only
                    // its one grabbed point.
                    if (!RulerOverlay.notEqual(ruler.planeSelection, nearestRuler.planeSelection) && !ruler.equals(nearestRuler)) {
                        List<WorldToScreen.ProjectedPoint> points = ruler.getAllScreenPoints();

                        for (int j = 0; j < points.size(); j++) {
                            WorldToScreen.ProjectedPoint point = points.get(j);

                            if (point.visible && point.point.distance(nearestPoint.point) < RulerOverlay.minorTickLength) {
                                session.indices.add(Integer.valueOf(i));
                                session.ids.add(Integer.valueOf(j));
                                ruler.visibility = RulerOverlay.Visibility.ON;
                                ruler.selectedIndices.add(Integer.valueOf(j));
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Ungrabs each point recorded in the session. A ruler with no selected points left goes back
     * to OFF. The stored indices refer to positions in getRulers, so they assume the list order
     * has not changed since acquireTouches.
     */
    public void releaseTouches(MotionEvent event, TouchSession session) {
        synchronized (frameLock) {

            List<RulerOverlay> rulers = RulerOverlay.getRulers(roomRuler);
            for (int i = 0; i < session.indices.size(); i++) {
                int rulerIndex = session.indices.get(i);
                int pointIndex = session.ids.get(i);
                RulerOverlay ruler = rulers.get(rulerIndex);
                ruler.selectedIndices.remove(Integer.valueOf(pointIndex));
                if (ruler.selectedIndices.size() == 0) {
                    ruler.visibility = RulerOverlay.Visibility.OFF;
                }
            }
        }
    }
    private void cancelTouch(TouchSession session) {

        if (touchTarget != null) {
            touchTarget.onTouchStarted(session);
            touchTarget = null;
        }

    }
    /**
     * True while any ruler has visibility ON, which happens only while it holds grabbed points.
     * drawOverlay then drops the aim, and drawRuler switches to touch feedback.
     */
    public boolean hasActiveTouch() {
        synchronized (frameLock) {
            for (RulerOverlay ruler : RulerOverlay.getRulers(roomRuler)) {
                if (ruler.visibility == RulerOverlay.Visibility.ON) {
                    return true;
                }
            }
            return false;
        }
    }
    /**
     * Draws feedback for points held by pointers that are pressed and ready. Node markers or
     * arrows are chosen by the existing index rule. An exception from a stale index is caught, so
     * the rest of the frame still draws.
     */
    private void applyTouchHits() {

        synchronized (frameLock) {

            TouchSession[] pointers = touchHandler.getPointers();
            if (pointers == null) {
                return;
            }

            List<WorldToScreen.ProjectedPoint> collectedPoints = new ArrayList<WorldToScreen.ProjectedPoint>();
            try {
                for (int i = 0; i < pointers.length; i++) {
                    if (!(pointers[i] == null || !pointers[i].pressed || !pointers[i].ready)) {
                        for (int j = 0; j < pointers[i].indices.size(); j++) {
                            int rulerIndex = pointers[i].indices.get(j);
                            int pointIndex = pointers[i].ids.get(j);

                            RulerOverlay ruler = RulerOverlay.getRulers(roomRuler).get(rulerIndex);
                            int adjustIndex = pointIndex - ruler.getScreenPoints().size();

                            // A pointIndex below the screen point count is a node, drawn as a
                            // marker. Nodes closer than minorTickLength to one already drawn are
                            // skipped, so a shared corner is drawn once, and room nodes get no
                            // marker. Higher ids index the world and auxiliary lists at pointIndex
                            // minus that count and are drawn as an arrow.
                            if (adjustIndex < 0) {
                                if (ruler.mode != RulerOverlay.Mode.ROOM) {
                                    WorldToScreen.ProjectedPoint point = ruler.getScreenPoints().get(pointIndex);
                                    if (isFarFromOthers(collectedPoints, point)) {
                                        collectedPoints.add(point);
                                        NodeRenderer.drawNode(rulerRenderer.getCanvas(), ruler, pointIndex);
                                    }
                                }
                            } else {
                                List<Vector3f_custom> world = ruler.getWorldPoints();
                                List<Vector3f_custom> auxiliary = ruler.getAuxiliaryWorldPoints();

                                // Both ends are converted with toOriginPoint before drawing. The
                                // arrow gets the auxiliary point plus the world point and worldUp
                                // as extra data.
                                Vector3f_custom from = ruler.toOriginPoint(world.get(adjustIndex));
                                Vector3f_custom to = ruler.toOriginPoint(auxiliary.get(adjustIndex));

                                AimRulerRenderer.drawArrow(rulerRenderer.getCanvas(), to, new Vector3f_custom[]{from, new Vector3f_custom(RulerOverlay.worldUp)});
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Linear check against the markers already drawn this frame. It returns false when p is closer
     * than minorTickLength to any of them, and true for an empty list.
     */
    private boolean isFarFromOthers(List<WorldToScreen.ProjectedPoint> list, WorldToScreen.ProjectedPoint p) {
        for (int i = 0; i < list.size(); i++) {
            if (p.point.distance(list.get(i).point) < RulerOverlay.minorTickLength) {
                return false;
            }
        }
        return true;
    }

    /**
     * Attached to the surface view in onCreate. It forwards every event to gestureDetector for
     * taps and uses the pointer callbacks to drag grabbed ruler points.
     */
    public TouchGestureHandler touchHandler = new TouchGestureHandler(150L) {

        // Set at drag start when something was grabbed. Release uses it to decide whether the
        // post-drag steps run.
        private boolean dragging;

        // Normalized coordinates of the dragged point, filled by updateUv. The magnifier tasks
        // read them when the draw runs.
        private Vector2f_custom screenUv = new Vector2f_custom();
        private Vector2f_custom worldUv = new Vector2f_custom();

        private void onDrawingChanged(boolean drawing) {}

        // Maps a pixel to two normalized pairs. On a 1080×1920 screen, point (540, 480) gives
        // worldUv (0.5, 0.25). With aspectCorrection 1, screenUv swaps the axes: u = (480/1920 −
        // 0.5)×1 + 0.5 = 0.25 and v = 1 − 0.5 = 0.5. Above 1, the x-derived value is scaled by
        // 1/aspectCorrection around 0.5 instead.
        private void updateUv(float x, float y) {
            float w = surfaceView.getWidth();
            float h = surfaceView.getHeight();

            if (RulerOverlay.aspectCorrection > 1f) {
                float im = 1f / RulerOverlay.aspectCorrection;
                screenUv.set(
                        y / RulerOverlay.screenHeight,
                        im * (1f - (x / RulerOverlay.screenWidth) - 0.5f) + 0.5f);
            } else {
                screenUv.set(
                        RulerOverlay.aspectCorrection * ((y / RulerOverlay.screenHeight) - 0.5f) + 0.5f,
                        1f - (x / RulerOverlay.screenWidth));
            }
            worldUv.set(
                    x / RulerOverlay.screenWidth,
                    y / RulerOverlay.screenHeight
            );

            // With the magnifier on, each move queues a scene draw with flag true and factor 1.0
            // at these coordinates. Release queues the matching draw with false and 0.0.
            if (AppSettings.showMagnifier) {
                setPendingTask(new Runnable() {
                    @Override
                    public void run() {
                        drawScene(true, 1.0f, new float[]{screenUv.x, screenUv.y}, new float[]{worldUv.x, worldUv.y});
                    }
                });
            }
        }

        @Override
        public void onSetup() {
            this.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    onDrawingChanged(((Float) ((ValueAnimator) animation).getAnimatedValue()).floatValue() > 0.0f);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onDrawingChanged(((Float) ((ValueAnimator) animation).getAnimatedValue()).floatValue() > 0.0f);
                }
            });
            this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {}
            });
        }

        // Each event reaches the gesture detector first. On the first finger down, all grabs are
        // cleared, so every gesture starts with nothing selected before onPointerMoveStart
        // acquires points.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                synchronized (frameLock) {
                    for (RulerOverlay ruler : RulerOverlay.getRulers(roomRuler)) {
                        ruler.visibility = RulerOverlay.Visibility.OFF;
                        ruler.selectedIndices.clear();
                    }
                }
            }
            return super.onTouch(v, event);
        }

        // Stores, for each grabbed point, the offset from the point to the finger, so a drag keeps
        // that offset instead of snapping the point under the finger. With the finger at (500,
        // 500) and the point at (490, 520), the offset is (10, −20); moving the finger to (600,
        // 600) places the point at (590, 620).
        @Override
        public void onPointerMoveStart(MotionEvent event, TouchSession touch) {
            dragging = false;

            float x = event.getX(touch.pointerIndex);
            float y = event.getY(touch.pointerIndex);

            acquireTouches(event, touch);
            touch.position = new Vector2f_custom(x, y);
            touch.points.clear();

            // After any grab, the touch target is cancelled, the room menu hides and dragging is
            // set.
            if (hasActiveTouch()) {
                cancelTouch(touch);
            }
            if (hasActiveTouch()) {
                hideRoomMenu();

                dragging = true;
            }

            synchronized (frameLock) {
                for (int j = 0; j < touch.indices.size(); j++) {
                    int rulerIndex = touch.indices.get(j).intValue();
                    int pointIndex = touch.ids.get(j).intValue();

                    Vector2f_custom xy = RulerOverlay.getRulers(roomRuler).get(rulerIndex).getAllScreenPoints().get(pointIndex).point;
                    touch.points.add(touch.position.sub(xy));
                }
            }
        }

        // Ignored while the last ruler is being drawn. Ids at or beyond the screen point count go
        // to onTouchMoved with the world point at id modulo that count; with 4 screen points, id 5
        // uses world point 1. Lower ids of non-room rulers are re-hit-tested on the shape by
        // roomRuler.hitTestShape and moved in 3D.
        @Override
        public void onPointerMove(MotionEvent event, TouchSession touch) {
            synchronized(frameLock) {
                List<RulerOverlay> rulers = RulerOverlay.getRulers(roomRuler);
                RulerOverlay ruler = (rulers.size() > 0) ? rulers.get(rulers.size() - 1) : null;
                if (ruler == null) {
                    return;
                }
                if (ruler.isActive()) {
                    return;
                }
                Vector2f_custom xy = new Vector2f_custom(event.getX(touch.pointerIndex), event.getY(touch.pointerIndex));
                for (int j = 0; j < touch.indices.size(); j++) {
                    int rulerIndex = touch.indices.get(j).intValue();
                    int pointIndex = touch.ids.get(j).intValue();
                    RulerOverlay grabbed = rulers.get(rulerIndex);
                    List<WorldToScreen.ProjectedPoint> points = grabbed.getScreenPoints();
                    Vector2f_custom newPosition = xy.sub(touch.points.get(j));
                    if (pointIndex >= points.size()) {

                        grabbed.onTouchMoved(new Vector2f_custom(newPosition.x, newPosition.y), grabbed.getWorldPoints().get(pointIndex % points.size()));
                    } else if (grabbed.mode != RulerOverlay.Mode.ROOM) {
                        Pose pose = roomRuler.hitTestShape(grabbed, newPosition, pointIndex).pose;
                        if (pose != null) {

                            grabbed.onPointMoved(pointIndex, new Vector3f_custom(pose.getTranslation()));

                            WorldToScreen.ProjectedPoint screenPoint = grabbed.getScreenPoints().get(pointIndex);
                            updateUv(screenPoint.point.x, screenPoint.point.y);

                            // Once the first window is locked, a window whose first corner is at
                            // the locked start height, with its left side untouched, gets
                            // adjustHeights(top). Likewise its fourth corner at the end height,
                            // with its right side untouched, gets adjustRightHeights(bottom).
                            if (grabbed instanceof AreaRuler) {
                                AreaRuler window = (AreaRuler) grabbed;

                                if (roomRuler.isFirstWindowLocked()) {
                                    float top = roomRuler.getWindowStartHeight();
                                    float bottom = roomRuler.getWindowEndHeight();
                                    if (!window.isLeftTouched() && window.isFirstAtHeight(top)) {
                                        window.adjustHeights(top);
                                    }
                                    if (!window.isRightTouched() && window.isFourthAtHeight(bottom)) {
                                        window.adjustRightHeights(bottom);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every release ungrabs its points. Only after a real drag are the magnifier closed, the
        // session listener fired, windows realigned in NONE mode and the menu shown again when
        // countActivePointers is 1.
        @Override
        public void onPointerRelease(MotionEvent event, TouchSession touch) {
            releaseTouches(event, touch);

            if (dragging) {
                if (AppSettings.showMagnifier) {
                    setPendingTask(new Runnable() {
                        @Override
                        public void run() {
                            drawScene(false, 0.0f, new float[]{screenUv.x, screenUv.y}, new float[]{worldUv.x, worldUv.y});
                        }
                    });
                }

                synchronized(frameLock) {

                    // The listener is cleared after it runs, so it fires at most once per session.
                    if (touch.listener != null) {
                        touch.listener.event();
                        touch.listener = null;
                    }

                    if (roomRuler != null && roomRuler.getMode() == RoomRuler.DrawMode.NONE) {
                        List<RulerOverlay> rulers = RulerOverlay.getRulers(roomRuler);
                        for (int j = 0; j < touch.indices.size(); j++) {
                            int rulerIndex = touch.indices.get(j).intValue();
                            RulerOverlay ruler = rulers.get(rulerIndex);
                            if (ruler instanceof AreaRuler) {
                                roomRuler.alignWindow((AreaRuler) ruler);
                            }
                        }

                        if(countActivePointers() == 1)
                            showRoomElementsMenu();
                    }
                }
            }
        }
    };

    /**
     * Every single tap reaches onScreenTapped and is consumed. onScreenTapped does its own checks
     * on selection and aim.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            synchronized (frameLock) {
                if (selectionState == SelectionState.NOT_SELECTED) {
                    onScreenTapped();
                    return true;
                }
                List<RulerOverlay> rulers = RulerOverlay.getRulers(roomRuler);
                RulerOverlay ruler = (rulers.size() > 0) ? rulers.get(rulers.size() - 1) : null;
                if (ruler == null) {
                    onScreenTapped();
                    return true;
                }
                if (ruler.isActive()) {
                    onScreenTapped();
                    return true;
                }
                onScreenTapped();
                return true;
            }
        }
    };

    /**
     * Static contour data is cleared before anything else. Controllers and views are then assigned
     * before setupButtons, whose listeners dereference them. The gesture detector is created
     * before the touch listener is attached, because touchHandler.onTouch feeds every event to it.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        Contour2D.clear_static_data();

        planController = new PlanController(findViewById(R.id.plan_view));
        adviseController = new AdviseMessageController(this);

        gestureDetector = new GestureDetector(this, gestureListener);
        surfaceView.setOnTouchListener(touchHandler);

        scanState = ScanState.ORDINARY;
        uiLayout = findViewById(R.id.ordinary_ui_rl);
        backButton = findViewById(R.id.back_btn_raiv);
        backButtonLayout = findViewById(R.id.back_btn_rl);
        roomElementsMenu = findViewById(R.id.room_elements_menu_ll);

        progressView = findViewById(R.id.recognition_progress_view);

        setSelectionState(SelectionState.NOT_SELECTED);
        setupButtons();
    }

    /**
     * Called from handleHit in CREATE_NODE. hitPose is non-null there, because handleHit returns
     * early without a pose.
     */
    private void handleRoomTap(RoomRuler room) {

        // A node that finishes the shape ends the edit. Otherwise the state returns to PROCESS so
        // drawing continues, with a vibration.
        if (room.placeNodeAt(hitPose)) {
            // Only this local is set; the roomRuler field is left untouched.
            PolygonRuler polygon = null;

            switch (room.getMode()) {
                case FLOOR:
                    polygon = room.getFloor();
                    polygon.setClosed(true);
                    break;
                case DOOR:
                    polygon = room.getLastDoor();
                    polygon.setClosed(true);
                    break;
                // A window is only looked up here; unlike floors and doors, it is not marked
                // closed at this point.
                case WINDOW:
                    polygon = room.getLastWindow();
                    break;
                default:
                    break;
            }

            // finishRulerEdit posts its work to the UI thread, so it branches on the mode as it
            // stands when that work runs.
            finishRulerEdit();
        } else {
            room.state = RulerOverlay.State.PROCESS;
            Vibrations.vibrateOnUiThread(this, 1);
        }
    }

    /**
     * Runs each PROCESS frame: the room follows the aim pose, then the polygon of the current mode
     * is checked for auto-close. A closed floor rebuilds the walls before the edit finishes.
     * HEIGHT and NONE only update the pose.
     */
    private void handleRulerPose(final RoomRuler room, Pose pose) {
        room.onPoseUpdated(pose);
        PolygonRuler polygon;
        switch (room.getMode()) {
            case FLOOR:
                tryCloseContour(room.getFloor(), new EventCallback() {
                    @Override
                    public void event() {
                        room.rebuildWalls();
                    }
                });
                return;
            case DOOR:
                polygon = room.getLastDoor();
                break;
            case WINDOW:
                polygon = room.getLastWindow();
                break;
            default:
                return;
        }
        tryCloseContour(polygon, null);
    }

    // closes the contour when the aim comes back near its first point on screen
    private void tryCloseContour(PolygonRuler polygon, EventCallback onClosed) {
        // Needs more than three nodes, that is at least four. The first node's projection is
        // scaled by half the surface size, turning it into a pixel offset from the screen center.
        // For example, (0.02, −0.01) on 1080×1920 becomes (10.8, −9.6), about 14.5 px, which is
        // then compared with closeDistance.
        if (polygon.state == RulerOverlay.State.END) {
            return;
        }
        List<Vector3f_custom> nodes = polygon.nodes;
        if (nodes.size() > 3) {
            Vector3f_custom first = nodes.get(0);
            WorldToScreen.ProjectedPoint projected = WorldToScreen.projectToScreen(polygon.mvpMatrix, first);
            projected.point.x *= surfaceView.getWidth() * 0.5f;
            projected.point.y *= surfaceView.getHeight() * 0.5f;
            if (projected.point.length() < RulerOverlay.closeDistance && projected.visible) {
                // The cursor is snapped onto the first node before the state becomes END, so the
                // closing segment ends exactly on that node.
                polygon.moveCursor(polygon.toOriginPoint(nodes.get(0)));
                polygon.state = RulerOverlay.State.END;
                polygon.setClosed(true);
                if (onClosed != null) {
                    onClosed.event();
                }
                finishRulerEdit();
            }
        }
    }

    /**
     * With an aim pose, takes the previous, target, first and last points of an active ruler under
     * the lock and draws the aim for the current mode. Without a pose, in door or window mode, it
     * runs its own findHitResult and draws a direction ruler.
     */
    private void drawRulerOverlay(Frame frame, CustomHitResult hit, HitType type) {
        if (hitPose != null) {
            boolean vertical = hit.is_vertical_plane();
            PoseCS pose = new PoseCS(hit.pose, vertical);

            Vector3f_custom prevPoint = null, targetPoint = null, firstPoint = null, lastPoint = null;
            synchronized (frameLock) {
                RulerOverlay ruler = roomRuler;

                List<Vector3f_custom> worldPoints = (ruler != null && ruler.isActive()) ? ruler.getWorldPoints() : null;

                // prevPoint is the third point from the end, which exists only when there are more
                // than two world points.
                if (ruler != null && ruler.isActive() && worldPoints.size() > 2) {
                    prevPoint = ruler.toOriginPoint(worldPoints.get(worldPoints.size() - 3));
                }
                if(ruler != null && ruler.isActive()) {
                    targetPoint = ruler.getTargetPoint();
                }
                if(ruler != null && ruler.isActive())
                    firstPoint = ruler.toOriginPoint(worldPoints.get(0));
                if(ruler != null && ruler.isActive())
                    lastPoint = ruler.toOriginPoint(worldPoints.get(ruler.getWorldPoints().size() - 1));
            }

            // Only INFINITY_PLANE_HIT draws here: floor mode draws the measure line, an idle room
            // in door mode aims at the selected wall, and an active door or window draws the pose
            // aim.
            switch (type) {
                case INFINITY_PLANE_HIT:

                    // without a room ruler the measure line is drawn as for the floor
                    switch (roomRuler != null ? roomRuler.getMode() : RoomRuler.DrawMode.FLOOR) {
                        case FLOOR:
                            AimRulerRenderer.drawMeasureLine(rulerRenderer.getCanvas(), prevPoint, targetPoint, lastPoint, firstPoint, pose, true);
                            break;
                        case DOOR:

                            if(roomRuler.state== RulerOverlay.State.END) {
                                AimRulerRenderer.drawAim(this, rulerRenderer.getCanvas(), hit.selected_wall, pose);
                                break;
                            }
                            // falls through
                        case WINDOW:
                            AimRulerRenderer.drawPoseAim(rulerRenderer.getCanvas(), pose);
                            break;
                        default:
                            break;
                    }

                    break;

                default:
                    break;

            }

        }
        else if(roomRuler != null && (roomRuler.getMode() == RoomRuler.DrawMode.WINDOW || roomRuler.getMode() == RoomRuler.DrawMode.DOOR)){

            // This local shadows the field, so the frame's stored hitResult is left unchanged.
            final CustomHitResult hitResult = findHitResult(frame);

            if(hitResult != null && hitResult.pose!=null) {

                boolean vertical = hitResult.is_vertical_plane();
                PoseCS pose = new PoseCS(hitResult.pose, vertical);

                AimRulerRenderer.drawDirectionRuler(rulerRenderer.getCanvas(), null, pose, true);

            }

        }
    }


    /**
     * Builds the ruler canvas for a frame. Touch feedback replaces the aim only when points are
     * grabbed and more than the hold delay has passed since the last touch: with lastTouched 1000,
     * now 1200 and delay 150, 200 > 150 shows it. An idle room is drawn under the overlay;
     * otherwise the room is drawn over it.
     */
    private void drawRuler(Frame frame, CustomHitResult hit, HitType type) {
        long start = System.currentTimeMillis();
        if (!rulerRenderer.isReady()) {
            return;
        }

        rulerRenderer.prepareCanvas();

        if(AppSettings.busy && AppSettings.debugLogging) {
            Log.e("TIME", "    prepare_canvas time = " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
        }

        long lastTouched = touchHandler.getLastTouchTime();
        long holdDelay = touchHandler.getHoldDelay();
        boolean touched = hasActiveTouch();
        boolean showTouchHits = touched && System.currentTimeMillis() - lastTouched > holdDelay;
        boolean drawRoomFirst = roomRuler != null && ((roomRuler.state == RulerOverlay.State.OFF || roomRuler.state == RulerOverlay.State.END) && !showTouchHits);

        if(drawRoomFirst) {

            synchronized (frameLock) {
                if (roomRuler != null)
                    roomRuler.onFrame(rulerRenderer);
            }

            if (!showTouchHits) {
                drawRulerOverlay(frame, hit, type);
            } else {
                applyTouchHits();
            }
        }
        else {

            if (!showTouchHits) {
                drawRulerOverlay(frame, hit, type);
            } else {
                applyTouchHits();
            }

            synchronized (frameLock) {
                if (roomRuler != null)
                    roomRuler.onFrame(rulerRenderer);
            }
        }

        // Called after both the room and the overlay have drawn onto the canvas, in either order.
        rulerRenderer.finishCanvas();

        if(AppSettings.busy && AppSettings.debugLogging) {
            Log.e("TIME", "    draw ruler obj time = " + (System.currentTimeMillis() - start));
            start = System.currentTimeMillis();
        }
    }

    /**
     * Pushes the room's current contours to the plan view every frame once a floor exists. The
     * contours are read under frameLock, which drawOverlay already holds, since the lock is
     * reentrant.
     */
    private void updateRoomPlan(){
        if(roomRuler==null) return;
        if(roomRuler.getFloor() == null) return;

        List<Contour2D> contours = new ArrayList<>();
        synchronized (frameLock) {
            contours = roomRuler.getContours();
        }

        planController.setContours(contours);
    }

    /**
     * Posts to the UI thread. At 100 or more, detection finishes only while still NOT_SELECTED, so
     * later 100s do nothing. Below 100 the bar only moves forward: 40 followed by 30 keeps 0.40.
     * Both the plane area and the fake animation feed it, so the higher of the two shows.
     */
    private synchronized void updateProgress(final int percent){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(percent >= 100) {
                    if (selectionState == SelectionState.NOT_SELECTED) {
                        finishPlaneDetection();
                    }
                }
                else {
                    float progress = (progressView.getProgress());
                    float percentF = percent / 100.0f;
                    if(percentF > progress)
                        progressView.set_progress(percentF);
                }
            }
        });
    }

    /**
     * Skipped while the activity is finishing or destroyed. Otherwise selection becomes SELECTED,
     * which moves drawOverlay into its measuring branch, and plane selection starts. The relayout
     * is posted 400 ms later, after the fades.
     */
    private void finishPlaneDetection(){
        synchronized (frameLock) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
            setSelectionState(SelectionState.SELECTED);
            AppSettings.logDebug("TEST", "finish_plane_area_detection");
            progressView.setVisibility(View.INVISIBLE);
            adviseController.hideAdvise();
            cancelProgressAnimation();
            startPlaneSelection();
            Vibrations.vibrate(this, 6);
        }
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                uiLayout.requestLayout();
            }
        },400);
    }
    /**
     * On NotTrackingException it shows an error toast and retries every 2 seconds until selection
     * starts or the activity is finishing or destroyed.
     */
    private void startPlaneSelection(){
        if (isDestroyed() || isFinishing()) {
            return;
        }
        try {
            planeSelection.startSelection();
        } catch (NotTrackingException e) {
            e.printStackTrace();
            Toasts.showErrorToast((Context) this);
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startPlaneSelection();
                }
            }, 2000);
        }
    }

    /**
     * The listener is attached as the dismiss listener, so both buttons, and a cancel through the
     * back key, end up calling it.
     */
    private void showLostDialog(final DialogInterface.OnDismissListener listener){

        View dialogView = getLayoutInflater().inflate(R.layout.surface_was_lost_dialog, null);
        final Dialog dialog = new Dialog(this, R.style.AlertDialogHeight);
        dialog.setOnDismissListener(listener);
        dialog.setContentView(dialogView);
        dialog.setCancelable(true);

        dialogView.findViewById(R.id.understand_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.background_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    };

    /**
     * Changes messageState to INITIALIZED once and posts the initialized callback. Further calls
     * do nothing until onTrackingLost changes the state, so the two callbacks alternate and each
     * fires once per change.
     */
    @Override
    public void onBeforeDraw(){

        if(messageState == DetectionMessageState.INITIALIZED)
            return;

        messageState = DetectionMessageState.INITIALIZED;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(initializedCallback != null)
                    initializedCallback.event();
            }
        });

    }

    /**
     * Mirrors onBeforeDraw for the planes-detection message: the first call after initialization
     * posts the tracking-lost callback, and repeats are ignored.
     */
    @Override
    public void onTrackingLost(){

        if(messageState == DetectionMessageState.PLANES_DETECTION_MESSAGE_IS_SHOWING)
            return;

        messageState = DetectionMessageState.PLANES_DETECTION_MESSAGE_IS_SHOWING;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(trackingLostCallback != null)
                    trackingLostCallback.event();
            }
        });

    }

    /**
     * Turns a tap into a ruler step. It rejects taps when no plane is selected or there is no aim.
     * The first accepted tap creates the room in END with FLOOR mode, so the same tap then moves
     * it to START. An idle door additionally needs its selected wall on screen. PROCESS becomes
     * CREATE_NODE, and taps in START or CREATE_NODE change nothing.
     */
    @Override
    public void onScreenTapped() {
        synchronized (frameLock) {
            if (selectionState != SelectionState.SELECTED) {
                Toasts.showToastResource(this, R.string.plane_not_selected);
                return;
            }
            if (hitResult == null) {
                showAimHint();
                return;
            }
            if (hitResult.pose == null) {
                showAimHint();
                return;
            }
            if (roomRuler == null || roomRuler.state == RulerOverlay.State.OFF) {
                roomRuler = new RoomRuler(this, AppData.roomRulerColor);
                // Removing the floor discards the whole room: the field becomes null and the back
                // button, menu and plan view hide.
                roomRuler.setOnFloorRemoved(new EventCallback() {
                    @Override
                    public void event() {
                        roomRuler.onReset();
                        roomRuler.setMode(RoomRuler.DrawMode.NONE);
                        roomRuler.state = RulerOverlay.State.OFF;
                        roomRuler = null;
                        hideBackButton();
                        hideRoomMenu();
                        hidePlanView();
                    }
                });
                // Removing a door, window or height returns the room to idle END with no mode and
                // brings back the element menu, whose buttons then reflect the remaining height.
                roomRuler.setOnDoorRemoved(new EventCallback() {
                    @Override
                    public void event() {
                        roomRuler.setMode(RoomRuler.DrawMode.NONE);
                        roomRuler.state = RulerOverlay.State.END;
                        showRoomElementsMenu();
                        Toasts.showToastText(ARMainActivity.this, "'Door' was deleted");
                    }
                });
                roomRuler.setOnWindowRemoved(new EventCallback() {
                    @Override
                    public void event() {
                        roomRuler.setMode(RoomRuler.DrawMode.NONE);
                        roomRuler.state = RulerOverlay.State.END;
                        showRoomElementsMenu();
                        Toasts.showToastText(ARMainActivity.this, "'Window' was deleted");
                    }
                });
                roomRuler.setOnHeightRemoved(new EventCallback() {
                    @Override
                    public void event() {
                        roomRuler.setMode(RoomRuler.DrawMode.NONE);
                        roomRuler.state = RulerOverlay.State.END;
                        showRoomElementsMenu();
                        Toasts.showToastText(ARMainActivity.this, "'Height' was deleted");
                    }
                });
                roomRuler.state = RulerOverlay.State.END;
                roomRuler.setMode(RoomRuler.DrawMode.FLOOR);
                if (AppSettings.debugLogging) {
                    Log.e("TEST", "new object created");
                }
            }
            // A door can start only when the selected wall's projection is visible; otherwise the
            // wall aim hint is shown.
            if (roomRuler.getMode() == RoomRuler.DrawMode.DOOR
                    && roomRuler.state == RulerOverlay.State.END
                    && !RulerOverlay.projectWall(hitResult.selected_wall).visible) {
                showAimHint();
                return;
            }
            // Starting from END also reveals the back button and, if enabled, the plan view.
            // handleHit on the next frame performs the actual start.
            if (roomRuler.state == RulerOverlay.State.END) {
                roomRuler.state = RulerOverlay.State.START;
                showBackButton();
                showPlanViewIfNeeded();
            } else if (roomRuler.state == RulerOverlay.State.PROCESS) {
                if (hitResult == null) {
                    Toasts.showToastWithDuration(this, R.string.target_aim_to_floor_surface, Toast.LENGTH_LONG);
                    return;
                }
                roomRuler.state = RulerOverlay.State.CREATE_NODE;
            }
        }
    }

    /**
     * Door and window modes ask for a wall, while FLOOR mode or no active room asks for the floor
     * surface. Other modes, such as HEIGHT and NONE, show no hint.
     */
    private void showAimHint() {
        if (roomRuler != null && roomRuler.state != RulerOverlay.State.OFF) {
            switch (roomRuler.getMode()) {
                case FLOOR:
                    break;
                case DOOR:
                case WINDOW:
                    Toasts.showToastResource(this, R.string.target_aim_to_any_wall);
                    return;
                default:
                    return;
            }
        }
        Toasts.showToastResource(this, R.string.target_aim_to_floor_surface);
    }

    /**
     * Pausing stops the fake progress and discards a room caught mid-edit. A room idle in END is
     * kept.
     */
    @Override
    public void onPause(){
        super.onPause();
        stopRuler();
    }

    /**
     * Mid-edit means the room exists and its state is anything but END.
     */
    private boolean hasActiveRuler() {
        return roomRuler != null && roomRuler.state != RulerOverlay.State.END;
    }

    private void stopRuler() {
        cancelProgressAnimation();
        releaseRuler();
    }

    /**
     * Same reset as endRulerSession, but without the lost dialog or a listener.
     */
    private void releaseRuler() {
        synchronized (frameLock) {
            if (roomRuler == null || roomRuler.state == RulerOverlay.State.END) {
                return;
            }
            roomRuler.state = RulerOverlay.State.END;
            roomRuler.onReset();
            roomRuler = null;
        }
    }


    /**
     * Cancels only a running animator, so calling it before any start or after the end does
     * nothing.
     */
    private void cancelProgressAnimation() {
        if(progressAnimator !=null && progressAnimator.isRunning())
            progressAnimator.cancel();
    }
    /**
     * Plays a 7-second linear run from 0 to 1, shown as stepped percentages with random offsets
     * fixed per run. Below 15 % it reports 0; then 15–21, 30–46, 60–84 and 90–98, and exactly 100
     * at the end. At 3.5 s the value is 0.5, so 50 % maps to 30 plus offset30. The final 100
     * finishes detection even if no large plane exists.
     */
    private void startProgressAnimation() {
        cancelProgressAnimation();

        try {
            progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
            progressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }
            });
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                final int offset90 = (new Random()).nextInt(9);
                final int offset60 = (new Random()).nextInt(25);
                final int offset30 = (new Random()).nextInt(17);
                final int offset15 = (new Random()).nextInt(7);
                final int spare = (new Random()).nextInt(10);

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // Truncates to an integer percent, so 0.999 gives 99 and only the final value
                    // 1.0 gives 100.
                    int percent = (int)(100 * (Float) animation.getAnimatedValue());
                    int result = 0;

                    if(30 > percent && percent >= 15){
                        result = 15 + offset15;
                    }
                    else if(60 > percent && percent >= 30){
                        result = 30 + offset30;
                    }
                    else if(90 > percent && percent >= 60){
                        result = 60 + offset60;
                    }
                    else if(100 > percent && percent >= 90){
                        result = 90 + offset90;
                    }
                    else if(percent >= 100){
                        result = 100;
                    }

                    updateProgress(result);
                }
            });

            // Resets the bar first, because updateProgress only ever raises it.
            progressView.resetProgress();
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.setDuration(animationDuration);
            progressAnimator.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles request code 3. The asked flag is stored and persisted, so runAfterPermissions will
     * not ask again. When the result covers every storage permission, directories are initialized
     * and the pending callback runs once, whether or not access was granted. A result of any other
     * length leaves the callback pending.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (AppSettings.debugLogging) {
            AppSettings.logDebug("TEST", "onRequestPermissionsResult + " + requestCode);
        }
        if (requestCode == 3) {
            AppSettings.readWritePermissionAsked = true;
            AppSettings.saveBoolean("read write permission ask", true);
            if (permissions.length == PermissionHelper.STORAGE_PERMISSIONS.length) {
                StoragePaths.initDirectories(this);
                if (PermissionHelper.hasStoragePermissions(this)) {
                    if (pendingCallback != null) {
                        pendingCallback.event();
                        pendingCallback = null;
                    }
                } else if (pendingCallback != null) {
                    pendingCallback.event();
                    pendingCallback = null;
                }
            }
        }
    }

    /**
     * Runs the callback at once when storage access exists or was already asked for. Otherwise it
     * keeps a single pending callback, replacing any earlier one, and requests the permissions;
     * onRequestPermissionsResult finishes the job.
     */
    private void runAfterPermissions(EventCallback callback) {
        if (PermissionHelper.hasStoragePermissions(this) || AppSettings.readWritePermissionAsked) {
            callback.event();
            return;
        }
        pendingCallback = callback;
        PermissionHelper.requestStoragePermissions(this);
    }

    public enum ScanState {
        RENDER_PLAN, ORDINARY, PAUSED
    }

    /**
     * Runs on the UI thread and branches on the mode before resetting it to NONE and the state to
     * END at the end, under frameLock as the GL thread reads them. A caller that clears the mode
     * first would reach the NONE branch; a room cleared meanwhile (by a pause or lost tracking)
     * is left alone.
     */
    public void finishRulerEdit(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideBackButton();

                synchronized (frameLock) {
                    if (roomRuler == null) return;
                    switch (roomRuler.getMode()){
                        case FLOOR:
                            // A floor finish shows progress over a 1.5-second pause, then sets
                            // RENDER_PLAN if the state is ORDINARY. drawOverlay renders the plan
                            // on its next frame.
                            ProgressTaskRunner.runWithProgress(ARMainActivity.this, () -> {
                                pauseBriefly();
                            }, this::setRenderPlanState);
                            break;
                        case HEIGHT:

                            showRoomElementsMenu();

                            // For HEIGHT, each wall returned by getWalls is told the
                            // measure has ended, pairing with the start call made when height mode
                            // began.
                            for (RoomRuler.Wall wall : roomRuler.getWalls())
                                (new WallProcessor()).onMeasureEnd(wall);

                            break;
                        case DOOR:
                        case WINDOW:
                            showRoomElementsMenu();
                            break;

                        // NONE, like door and window, only brings the element menu back.
                        case NONE:
                            showRoomElementsMenu();
                            break;
                        default:
                            break;
                    }

                    roomRuler.setMode(RoomRuler.DrawMode.NONE);
                    roomRuler.state = RulerOverlay.State.END;
                    Vibrations.vibrate(ARMainActivity.this, 4);
                }
            }

            // Same guard as the generate button: only ORDINARY may become RENDER_PLAN, so a render
            // already underway is not queued twice.
            private void setRenderPlanState() {
                synchronized (frameLock) {
                    if(scanState == ScanState.ORDINARY)
                        scanState = ScanState.RENDER_PLAN;
                }
            }

            // Blocks for 1500 ms on whatever thread ProgressTaskRunner uses for the task.
            private void pauseBriefly() {
                try{ Thread.sleep(1500); } catch (InterruptedException e){ e.printStackTrace(); }
            }
        });
    }

    /**
     * Per-frame callback. It sets up the shared camera state, updates the room, and then either
     * scans for the floor plane or, once a plane is selected, renders a pending plan or runs hit,
     * state and drawing for the room. Every room access happens under frameLock.
     */
    @Override
    public void drawOverlay(GL10 glUnused, Frame frame, float[] projectionMatrix, float[] viewMatrix){
        CameraIntrinsics cameraIntrinsics = frame.getCamera().getTextureIntrinsics();
        int[] dims = cameraIntrinsics.getImageDimensions();
        Pose cameraPose = frame.getCamera().getPose();

        int surfaceWidth = surfaceView.getWidth();
        int surfaceHeight = surfaceView.getHeight();
        int realImageWidth = dims[1];
        int realImageHeight = dims[0];
        RulerOverlay.setupCamera (cameraPose, viewMatrix, projectionMatrix, surfaceWidth, surfaceHeight, realImageWidth, realImageHeight);
        synchronized (frameLock) {
            // The room refreshes and updates before any hit testing, so later steps use this
            // frame's camera state.
            if (roomRuler != null) {
                roomRuler.refresh();
                roomRuler.onUpdate();
            }
        }

        // During detection, each horizontal upward-facing plane is followed up its subsumedBy
        // chain to the plane that absorbed it, and the largest extentX × extentZ area wins.
        // Progress is area / 2 as a percentage, so 1.3 m² gives 65 and 2 m² or more gives 100.
        if (selectionState == SelectionState.NOT_SELECTED) {
            Collection<Plane> allTrackables = this.arSession.getAllTrackables(Plane.class);
            float maxArea = 0.0f;
            Plane bestPlane = null;
            for (Plane plane : allTrackables) {
                if(plane.getType()== Plane.Type.HORIZONTAL_UPWARD_FACING) {
                    for (; plane.getSubsumedBy() != null; plane = plane.getSubsumedBy()) ;
                    float area = Math.abs(plane.getExtentX() * plane.getExtentZ());
                    if (maxArea < area) {
                        maxArea = area;
                        bestPlane = plane;
                    }
                }
            }
            List<Plane> drawnPlanes = new ArrayList<>();
            drawnPlanes.add(bestPlane);
            updateProgress(maxArea / 2.0f > 1 ? 100 : (int)((maxArea / 2.0f) * 100));

            // The winning plane becomes the candidate for selection, and it is the only plane the
            // grid draws.
            planeSelection.setCandidatePlane(bestPlane);
            gridRenderer.draw(null, false, drawnPlanes, frame.getCamera().getDisplayOrientedPose(), projectionMatrix);
        } else {
            synchronized (frameLock) {
                // A pending render draws one last frame and hands off to renderPlan, which sets
                // PAUSED, and the frame stops there. If either step throws, the dialog closes, an
                // error toast appears and the state returns to ORDINARY.
                if (scanState == ScanState.RENDER_PLAN) {
                    try {
                        finishFrame(frame, hitResult, selectionHitType);
                        renderPlan();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Dialogs.dismissCurrentDialog(this);
                        Toasts.showErrorToast(this);
                        scanState = ScanState.ORDINARY;
                    }
                }

                // Nothing to measure until the plane selection holds a plane.
                if(planeSelection.isEmpty())
                    return;

                // Detect hit
                boolean floorLocked = roomRuler!=null ? roomRuler.isFloorLocked() : false;

                // While a drag holds points, there is no aim, so handleHit returns early and
                // dragging never adds nodes. A locked floor takes its aim from the room ruler
                // instead of a hit test.
                hitResult = hasActiveTouch() ? null : (floorLocked ? roomRuler.getHitResult() : findHitResult(frame));
                hitPose = hitResult!=null ? hitResult.pose : null;

                handleHit(frame, hitResult, hitPose);
                updateRoomPlan();

                selectionHitType = getSelectionHitType();
                drawRuler(frame, hitResult, selectionHitType);
                finishFrame(frame, hitResult, selectionHitType);
            }
        }
    }

    /**
     * During detection the type depends on whether there is an aim; once selected it is always
     * INFINITY_PLANE_HIT.
     */
    private HitType getSelectionHitType(){
        HitType type;
        if (selectionState == SelectionState.NOT_SELECTED)
            if (hitResult != null)
                type = HitType.PLANE_SELECTION_AIM_HIT;
            else
                type = HitType.PLANE_SELECTION_AIM_NOT_TO_HIT;
        else {
            type = HitType.INFINITY_PLANE_HIT;
        }
        return type;
    }

    /**
     * Called from drawOverlay under frameLock. It sets PAUSED at once, so RENDER_PLAN is not
     * handled again and the generate button is ignored. On the UI thread, a progress task collects
     * the room figures and bitmaps, with walls only when a height exists. After the permission
     * step the plan is saved, and the state returns to ORDINARY in either outcome.
     */
    private void renderPlan(){

        runOnUiThread(new Runnable() {
            private PlanData planData;
            private String planName;
            private Bitmap floorBitmap = null;
            private Bitmap wallsBitmap = null;

            @Override
            public void run() {
                ProgressTaskRunner.runWithProgress(ARMainActivity.this,
                        new Runnable() {
                            @Override
                            public void run() {

                                // Names plans by the running count: with 4 saved plans, the new
                                // one is "Plan (5)".
                                planName = "Plan ("+(AppSettings.savedPlanesCount + 1)+")";

                                planData = new PlanData();
                                synchronized (frameLock) {
                                    planData.setData(
                                            roomRuler.getContours(), roomRuler.getPerimeter(), roomRuler.getFloorArea(),
                                            roomRuler.getHeight(), roomRuler.getVolume(), roomRuler.getWallArea(),
                                            roomRuler.getTotalWindowMeasure(), roomRuler.getTotalDoorMeasure());

                                    // Each renderer gets its own new PlanData built from planData,
                                    // separate from the object that is saved.
                                    floorBitmap = PlanRenderer.renderFloorPlan(new PlanData(planData));
                                    if(roomRuler.hasHeightMeasure())
                                        wallsBitmap = PlanRenderer.renderWallsEvolvent(new PlanData(planData));
                                }

                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                runAfterPermissions(new EventCallback() {

                                    @Override
                                    public void event() {
                                        planSaved = ArchiveManager.saveNewPlan(ARMainActivity.this, StoragePaths.recentProjectsDir, planName, planData, floorBitmap, wallsBitmap);
                                        // Only a successful save increases the count, which is
                                        // also persisted, so the next name continues from it.
                                        if (planSaved) {
                                            AppSettings.savedPlanesCount ++;
                                            AppSettings.saveInt("nubmer of saved planes", AppSettings.savedPlanesCount);
                                        }

                                        if (!planSaved) {
                                            Toasts.showErrorToast((Context) ARMainActivity.this);
                                        } else {
                                            hideRoomMenu();
                                            Intent intent = new Intent(ARMainActivity.this, ShareDocumentActivity.class);
                                            // Hands the share screen the index of the last
                                            // ArchiveManager entry and this activity's name, then
                                            // finishes this activity.
                                            intent.putExtra("Doc key", ArchiveManager.archiveModels.size() - 1);
                                            intent.putExtra("came from", ARMainActivity.class.getSimpleName());
                                            startActivity(intent);
                                            finish();
                                        }
                                        scanState = ScanState.ORDINARY;
                                    }
                                });
                            }
                        }
                );
            }
        });

        // Set right after the UI work is posted and while the caller still holds frameLock. The
        // save callback later restores ORDINARY.
        scanState = ScanState.PAUSED;
    }
}
