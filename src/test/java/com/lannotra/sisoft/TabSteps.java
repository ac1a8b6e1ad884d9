package com.lannotra.sisoft;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** What a user does on the tabs' lists and dialogs, for the tab tests. */
public final class TabSteps {
	private TabSteps() {
	}

	/**
	 * The most recently shown alert dialog, which may already be dismissed; null if none has been
	 * shown.
	 */
	public static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the item of the open list dialog that reads label. */
	static void pick(String label) {
		// indexOf gives -1 for an absent label; the assert lists every item before clickOnItem
		// could be handed that -1.
		int i = Arrays.asList(shadowOf(dialog()).getItems()).indexOf(label);
		assertTrue(label + " in " + Arrays.toString(shadowOf(dialog()).getItems()), i >= 0);
		shadowOf(dialog()).clickOnItem(i);
		// Runs the tasks the tap posted to the main looper, so their effects are visible on
		// return.
		idle();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, ...) of the open dialog. */
	public static void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** Types a name into the open dialog's text box and presses its Ok. */
	static void name(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** The ids of the videos a list shows (its adapters keep them in getVideos()). */
	static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<>();
		for (VideoObject video : ReflectionHelpers.<List<VideoObject>>callInstanceMethod(list.getAdapter(), "getVideos")) {
			ids.add(video.getVideoId());
		}
		return ids;
	}

	/** The shown row of a list at the given position. */
	public static View row(ListView list, int position) {
		// A ListView makes its child rows only during layout; a fixed 480 by 4000 box creates the
		// rows from the first visible position on.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		// getChildAt counts shown rows only, so the position is offset by the first visible one;
		// null if the row falls outside the box.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Opens the menu of a row (its button with the given id) and taps an item. */
	static void rowMenu(ListView list, int position, int button, String item) {
		row(list, position).findViewById(button).performClick();
		idle();
		pick(item);
	}

	/** Scrolls a list to its last row and lets it come to rest there. */
	public static void scrollToEnd(ListView list) {
		int last = list.getCount() - 1;
		list.setSelection(last);
		// Lays the list out at the new selection so the last row exists.
		row(list, last);
		// No real scroll happens, so the idle state is sent by hand to the list's own listener,
		// read by reflection, letting anything that loads more at the end run.
		ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	static void click(ListView list, int position) {
		// The position is passed as the item id too.
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
