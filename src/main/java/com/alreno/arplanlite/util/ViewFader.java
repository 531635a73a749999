/*
 * Fades a view in or out with an AlphaAnimation and keeps its visibility and enabled state in
 * step. A fade out ends with the view INVISIBLE and its whole subtree disabled; a fade in makes
 * the view VISIBLE and enabled before the animation starts. If a request arrives while another
 * animation on the view is still running, that animation's listener is replaced so the new fade
 * starts when it ends, and the animation is then cancelled. Debug logging happens only for views
 * that contain the generate_plan_btn view.
 */
package com.alreno.arplanlite.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.ActionCallback;
import com.alreno.arplanlite.settings.AppSettings;

/**
 * Handles view fade in/out animations with visibility and enabled state management.
 */
public class ViewFader {

	/**
	 * Fades out a view. If already invisible, does nothing.
	 * If an animation is running, cancels it and fades once it has ended.
	 */
	public static void fadeOut(final View el, final int duration, final int delay, final ActionCallback callback) {
		// findViewById matches the view itself as well as its descendants.
		if (el.findViewById(R.id.generate_plan_btn) != null)
			AppSettings.logDebug("ANIM", "input to (fadeOutAnimation)");

		Animation prev_anim = el.getAnimation();
		if (prev_anim != null && prev_anim.hasStarted() && !prev_anim.hasEnded()) {
			if (el.findViewById(R.id.generate_plan_btn) != null)
				AppSettings.logDebug("ANIM", "prev anim is running! (fadeOutAnimation)");
			// The interrupted animation's own listener no longer runs, so a fade it belonged to
			// never sets its visibility or runs its callback. The new fade starts from this end
			// callback without checking the current visibility.
			prev_anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (el.findViewById(R.id.generate_plan_btn) != null)
						AppSettings.logDebug("ANIM", "onAnimationEnd of prev anim! (fadeOutAnimation)");
					startFadeOut(el, duration, delay, callback);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			prev_anim.cancel();
			el.clearAnimation();
		} else {
			// An already INVISIBLE view is left as it is and callback is not called; a GONE view
			// still gets a fade.
			if (el.getVisibility() == View.INVISIBLE) {
				if (el.findViewById(R.id.generate_plan_btn) != null)
					AppSettings.logDebug("ANIM", "return from (fadeOutAnimation) because already INVISIBLE");
				return;
			}
			startFadeOut(el, duration, delay, callback);
		}
	}

	private static void startFadeOut(final View el, final int duration, final int delay, final ActionCallback callback) {
		// fillAfter is false, so alpha returns to full after the end; setting INVISIBLE in the end
		// callback is what keeps the view hidden.
		Animation animation = createFadeOutAnimation(delay, duration, new DecelerateInterpolator(), false);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (el.findViewById(R.id.generate_plan_btn) != null)
					AppSettings.logDebug("ANIM", "onAnimationStart! (fadeOutAnimation)");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (el.findViewById(R.id.generate_plan_btn) != null)
					AppSettings.logDebug("ANIM", "onAnimationEnd! (fadeOutAnimation)");
				el.setVisibility(View.INVISIBLE);
				// startFadeIn undoes this disabling. callback runs only after the fade has
				// finished.
				setEnabledRecursive(el, false);
				if (callback != null)
					callback.perform();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		el.startAnimation(animation);
	}

	/**
	 * Fades in a view. If already visible, does nothing.
	 * If an animation is running, cancels it and fades once it has ended.
	 */
	public static void fadeIn(final View el, final int duration, final int delay, final ActionCallback callback) {
		if (el.findViewById(R.id.generate_plan_btn) != null)
			AppSettings.logDebug("ANIM", "input to (fadeInAnimation)");

		Animation prev_anim = el.getAnimation();
		if (prev_anim != null && prev_anim.hasStarted() && !prev_anim.hasEnded()) {
			if (el.findViewById(R.id.generate_plan_btn) != null)
				AppSettings.logDebug("ANIM", "prev anim is running! (fadeInAnimation)");
			// Same hand-off as in fadeOut: the new fade in starts from the interrupted animation's
			// end callback.
			prev_anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					if (el.findViewById(R.id.generate_plan_btn) != null)
						AppSettings.logDebug("ANIM", "onAnimationEnd of prev anim! (fadeInAnimation)");
					startFadeIn(el, duration, delay, callback);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			prev_anim.cancel();
			el.clearAnimation();
		} else {
			// An already VISIBLE view is left as it is and callback is not called.
			if (el.getVisibility() == View.VISIBLE) {
				if (el.findViewById(R.id.generate_plan_btn) != null)
					AppSettings.logDebug("ANIM", "return from (fadeInAnimation) because already VISIBLE");
				return;
			}
			startFadeIn(el, duration, delay, callback);
		}
	}

	private static void startFadeIn(final View el, final int duration, final int delay, final ActionCallback callback) {
		// Visibility and enabled state are set first, because an INVISIBLE view is not drawn and
		// the fade would not be seen.
		el.setVisibility(View.VISIBLE);
		setEnabledRecursive(el, true);
		Animation animation = createFadeInAnimation(delay, duration, new AccelerateInterpolator(), false);
		el.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (el.findViewById(R.id.generate_plan_btn) != null)
					AppSettings.logDebug("ANIM", "onAnimationStart! (fadeInAnimation)");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (el.findViewById(R.id.generate_plan_btn) != null)
					AppSettings.logDebug("ANIM", "onAnimationEnd! (fadeInAnimation)");
				if (callback != null)
					callback.perform();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
	}

	/**
	 * Depth first: the view itself, then each child in index order together with its subtree.
	 */
	public static void setEnabledRecursive(final View rootView, boolean enabled) {
		rootView.setEnabled(enabled);

		if (rootView instanceof ViewGroup) {
			ViewGroup rootGroup = (ViewGroup) rootView;
			for (int i = 0; i < rootGroup.getChildCount(); i++) {
				setEnabledRecursive(rootGroup.getChildAt(i), enabled);
			}
		}
	}

	private static Animation createFadeInAnimation(int offset, int duration, Interpolator interpolator, boolean fillAfter) {
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
		// Falls back to AccelerateInterpolator when interpolator is null. The offset delays the
		// start by that many milliseconds, and the fade then runs for duration.
		anim.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
		anim.setStartOffset(offset);
		anim.setDuration(duration);
		anim.setFillAfter(fillAfter);
		return anim;
	}

	private static Animation createFadeOutAnimation(int offset, int duration, Interpolator interpolator, boolean fillAfter) {
		Animation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setInterpolator(interpolator != null ? interpolator : new AccelerateInterpolator());
		anim.setStartOffset(offset);
		anim.setDuration(duration);
		anim.setFillAfter(fillAfter);
		return anim;
	}
}
