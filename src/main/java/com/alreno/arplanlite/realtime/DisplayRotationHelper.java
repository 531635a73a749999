package com.alreno.arplanlite.realtime;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.ar.core.Session;

/**
 * Helper to track the display rotations.
 */
public class DisplayRotationHelper implements DisplayManager.DisplayListener {
  /**
   * Set by both setViewport and onDisplayChanged; cleared only in updateSession.
   */
  private boolean viewportChanged;
  private int viewportWidth;
  private int viewportHeight;
  private final Context context;
  private final Display display;

  /**
   * Constructs the DisplayRotationHelper but does not register the listener yet.
   *
   * @param context the Android {@link Context}.
   */
  public DisplayRotationHelper(Context context) {
    this.context = context;
    // Captured once; rotation is read from it at each update.
    display = context.getSystemService(WindowManager.class).getDefaultDisplay();
  }

  /** Registers the display listener. */
  public void register() {
    context.getSystemService(DisplayManager.class).registerDisplayListener(this, null);
  }

  /**
   * Records a change in surface dimensions. This will be later used by {@link
   * #updateSession(Session)}.
   *
   * @param width the updated width of the surface.
   * @param height the updated height of the surface.
   */
  public void setViewport(int width, int height) {
    viewportWidth = width;
    viewportHeight = height;
    viewportChanged = true;
  }

  /**
   * Updates the session display geometry if a change was posted either by {@link
   * #setViewport(int, int)} call or by {@link #onDisplayChanged(int)} system callback. This
   * function will also clear the 'pending update' (viewportChanged) flag.
   *
   * @param session the {@link Session} object to update if display geometry changed.
   */
  public void updateSession(Session session) {
    if (viewportChanged) {
      // Rotation is read when the update is applied, not when the change was posted.
      int displayRotation = display.getRotation();
      session.setDisplayGeometry(displayRotation, viewportWidth, viewportHeight);
      viewportChanged = false;
    }
  }

  /** Deregisters the display listener. */
  public void unregister() {
    context.getSystemService(DisplayManager.class).unregisterDisplayListener(this);
  }

  @Override
  public void onDisplayAdded(int displayId) {}

  @Override
  public void onDisplayRemoved(int displayId) {}

  @Override
  public void onDisplayChanged(int displayId) {
    // Reuses the last viewport size. If this fires before any setViewport, updateSession passes 0
    // by 0.
    viewportChanged = true;
  }
}
