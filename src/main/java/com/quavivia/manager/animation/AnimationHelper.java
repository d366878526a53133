/*
 * Static helpers that fade views in and out with the platform fade animations, at normal or half
 * duration, and that dismiss the soft keyboard.
 */
package com.quavivia.manager.animation;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

public class AnimationHelper {

	private AnimationHelper() {
	}

	public static void fadeIn(View v) {
		// Does nothing when the view is already visible, so repeated calls don't restart the fade;
		// visibility is set right after the animation starts so the view shows while fading in.
		if (v.getVisibility() != View.VISIBLE) {
			v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in));
			v.setVisibility(View.VISIBLE);
		}
	}

	public static void fadeOut(View v) {
		fadeOut(v, true);
	}

	/**
	 * hide picks GONE, which frees the layout space, over INVISIBLE, which keeps it; views that
	 * are already hidden are left alone.
	 */
	public static void fadeOut(View v, boolean hide) {
		if (v.getVisibility() == View.VISIBLE) {
			v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out));
			v.setVisibility(hide ? View.GONE : View.INVISIBLE);
		}
	}

	public static void fadeInFast(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			Animation fadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
			// Halves the default fade duration.
			fadeIn.scaleCurrentDuration(0.5f);
			v.startAnimation(fadeIn);
			v.setVisibility(View.VISIBLE);
		}
	}

	public static void fadeOutFast(View v) {
		fadeOutFast(v, true);
	}

	public static void fadeOutFast(View v, boolean hide) {
		if (v.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
			fadeOut.scaleCurrentDuration(0.5f);
			v.startAnimation(fadeOut);
			v.setVisibility(hide ? View.GONE : View.INVISIBLE);
		}
	}

	/**
	 * Takes the window token from the focused view, so some view in the activity must hold focus.
	 */
	public static void hideKeyboard(Activity activity) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				activity.getCurrentFocus().getWindowToken(), 0);
	}

	public static void hideKeyboard(Activity activity, View v) {
		((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
				v.getWindowToken(), 0);
	}
}
