/*
 * Runs a tab's screens as embedded activities and keeps a back stack for the tab. switchActivity
 * starts or restarts a screen by id in the LocalActivityManager, moves that id to the end of
 * history, and hands the screen's decor view to showView, which replaces whatever containerFlipper
 * held. onKeyDown takes every back press. It destroys the last id and restarts the one before it
 * without clearing it, so that screen keeps its state. With one id left, it finishes the parent
 * activity.
 */
package com.lorvetro.android.findbook;

import android.app.ActivityGroup;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

/**
 * A tab's container: its screens run in the LocalActivityManager and the current one is shown in
 * containerFlipper. Back returns to the tab's previous screen, and on its first screen closes the
 * app.
 */
public class BaseGroup extends ActivityGroup {
	/**
	 * Each subclass sets this in onCreate before its first switchActivity call, because showView
	 * reads it without checking for null.
	 */
	protected ViewFlipper containerFlipper;
	/**
	 * Ids of the screens shown in this tab, the current one last.
	 */
	private List<String> history = new ArrayList<String>();

	/**
	 * Starts the screen under id and shows it; -1 for an animation means none.
	 */
	public void switchActivity(String id, Intent intent, int inAnim, int outAnim) {
		// A screen already running under this id is recreated, so it reads the new extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Window window = getLocalActivityManager().startActivity(id, intent);
		// Removing before adding keeps each id in the list only once. Revisiting a screen moves it
		// to the end instead of stacking a duplicate: with history [a, b], switching to a gives
		// [b, a].
		history.remove(id);
		history.add(id);
		showView(window.getDecorView(), inAnim, outAnim);
	}

	private void showView(View view, int inAnim, int outAnim) {
		View old = containerFlipper.getCurrentView();
		if (old != null && outAnim != -1) {
			old.startAnimation(AnimationUtils.loadAnimation(this, outAnim));
		}
		// The flipper only ever holds the current screen. Earlier views are removed, not kept
		// behind it.
		containerFlipper.removeAllViews();
		containerFlipper.addView(view);
		if (inAnim != -1) {
			view.startAnimation(AnimationUtils.loadAnimation(this, inAnim));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// With more than one id, the top screen is destroyed and the one beneath is restarted. For
		// example, [find, info, douban] becomes [find, info], and info is shown again with no
		// animation.
		if (history.size() > 1) {
			getLocalActivityManager().destroyActivity(history.remove(history.size() - 1), true);
			String id = history.get(history.size() - 1);
			// Without CLEAR_TOP the previous screen is resumed as it was, not recreated.
			Intent intent = new Intent(getLocalActivityManager().getActivity(id).getIntent());
			intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_CLEAR_TOP);
			showView(getLocalActivityManager().startActivity(id, intent).getDecorView(), -1, -1);
		} else {
			// On the tab's first screen, back finishes the activity that hosts this group, not
			// just the group.
			getParent().finish();
		}
		// Back is always reported as handled, so the default handling never also finishes this
		// group.
		return true;
	}
}
