/*
 * Drives the gallery that Main's menu opens, over a storage folder seeded with one empty video
 * file and two pictures saved by FrameSaver. The test taps a cell to get an open-with chooser,
 * long-presses to start a selection, deletes two files after a confirmation, then moves the last
 * file into a folder picked in the file selector. The static helpers press and open are also
 * called from RecordingTest, so their waits and cell-count check serve both files. The mAndroid
 * field is created by the test and released in tearDown.
 */
package org.ixsavo.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.media.FrameSaver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.Android;
import host.Host;

/**
 * The gallery opened from Main's menu: a tap opens a file, a long press selects files that the
 * menu deletes or moves.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagesTest {

	/**
	 * Stays null if the test fails before creating it, which is why tearDown checks it.
	 */
	private Android mAndroid;

	@After
	public void tearDown() {
		if (mAndroid != null) {
			mAndroid.shutdown();
		}
	}

	/**
	 * A finger on the cell, lifted at once or after the long press timeout.
	 */
	static void press(GridView grid, int index, boolean longPress) {
		// Index counts laid-out children of the grid, not adapter positions, so the cell must be
		// on screen.
		View cell = grid.getChildAt(index);
		// Centre of the cell in grid coordinates; a cell with left 100 and width 80 gives x = 140.
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		// The UP event reuses this down time so both events belong to one gesture.
		long down = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0);
		grid.dispatchTouchEvent(event);
		event.recycle();
		// Twice the long press timeout lets the long press fire before the finger lifts, while 50
		// stays below the timeout and gives a plain tap.
		Host.idle(longPress ? ViewConfiguration.getLongPressTimeout() * 2 : 50);
		event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0);
		grid.dispatchTouchEvent(event);
		event.recycle();
		// Gives the click or selection time to take effect before the caller asserts.
		Host.idle(500);
	}

	/**
	 * The gallery, listed, from Main's menu.
	 */
	static Images open(Android android, Main main, int count) throws Exception {
		shadowOf(main).clickMenuItem(R.id.gallery_menu);
		android.dispatch();
		// The newest activity is taken as the gallery; the cast fails if the menu click started
		// nothing new.
		Images images = (Images) android.getActivities().get(android.getActivities().size() - 1);
		GridView grid = images.findViewById(R.id.list);
		// Count is the number of cells expected once loading ends, so stray files or folders in
		// the storage folder make this fail.
		assertTrue("listed", android.runUntil(() -> grid.getChildCount() == count, 5000));
		return images;
	}

	/**
	 * Uses the menu of the action mode that AbsListView keeps in a private field, so a long press
	 * must have started the selection first.
	 */
	private static void menu(GridView grid, int item) throws Exception {
		Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
		field.setAccessible(true);
		((ActionMode) field.get(grid)).getMenu().performIdentifierAction(item, 0);
	}

	@Test
	public void galleryOpensDeletesAndMovesSelectedFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		mAndroid = new Android(app);
		File folder = FrameSaver.createFolder(app);
		// A video first, then two pictures.
		assertTrue(new File(folder, System.currentTimeMillis() + "_video.mp4").createNewFile());
		// Puts the next file at a later millisecond, so the sorted names follow creation order:
		// files[0] is the video, files[1] and files[2] the pictures, which the later checks rely
		// on.
		SystemClock.sleep(5);
		for (int i = 0; i < 2; i++) {
			Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// Opaque black with a green channel of 0x40 * (i + 1): 0xff004000 for the first
			// picture and 0xff008000 for the second.
			picture.eraseColor(0xff000000 | (0x40 * (i + 1)) << 8);
			assertTrue(FrameSaver.saveBitmap(picture, app));
			SystemClock.sleep(5);
		}
		// Listed before the folder and the text file exist, so exactly the three media files are
		// counted.
		File[] files = folder.listFiles();
		Arrays.sort(files);
		assertEquals(3, files.length);
		// Neither a folder nor another file is a cell.
		assertTrue(new File(folder, "Folder").mkdir());
		assertTrue(new File(folder, "notes.txt").createNewFile());

		Main main = mAndroid.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		Images images = open(mAndroid, main, 3);
		GridView grid = images.findViewById(R.id.list);
		assertEquals(View.GONE, images.findViewById(R.id.empty).getVisibility());
		TextView title = grid.getChildAt(0).findViewById(R.id.title);
		// The date and time title must fit: no more lines than its maximum, and no ellipsis on the
		// last line.
		assertTrue("date and time whole", title.getLineCount() <= title.getMaxLines()
				&& title.getLayout().getEllipsisCount(title.getLineCount() - 1) == 0);

		// Cell 1 is the first picture, so a short tap should offer to open files[1] as a JPEG.
		press(grid, 1, false);
		Intent chooser = shadowOf(images).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(app.getString(R.string.open_using), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(files[1]), view.getData());
		assertEquals("image/jpeg", view.getType());

		// Delete the video and the first picture after the question.
		press(grid, 0, true);
		// Once the long press has started the selection, a short tap adds the cell instead of
		// opening it, giving two checked items.
		press(grid, 1, false);
		assertEquals(2, grid.getCheckedItemCount());
		menu(grid, R.id.delete_menu);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.delete_question), shadowOf(question).getMessage().toString());
		// Only the positive answer deletes; the wait below needs the grid to shrink to one cell.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("deleted", mAndroid.runUntil(() -> grid.getChildCount() == 1, 5000));
		assertFalse(files[0].exists() || files[1].exists());
		// The cell that showed the video now shows a picture, without the badge.
		assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.type)).getDrawable());

		// Move the last one into a folder picked in the storage root.
		File target = new File(Environment.getExternalStorageDirectory(), "Moved");
		assertTrue(target.mkdirs());
		// Selects the only cell left, which holds files[2].
		press(grid, 0, true);
		menu(grid, R.id.move_menu);
		Dialog select = ShadowDialog.getLatestDialog();
		ListView folders = select.findViewById(org.me.file.selector.R.id.file_selector_list);
		// Clicks every row whose item equals the target folder, compared as File objects.
		for (int i = 0; i < folders.getCount(); i++) {
			if (target.equals(folders.getItemAtPosition(i))) {
				folders.performItemClick(null, i, i);
			}
		}
		select.findViewById(org.me.file.selector.R.id.file_selector_button_ok).performClick();
		assertEquals(app.getString(R.string.move_menu_ok), ShadowToast.getTextOfLatestToast());
		assertTrue("moved", new File(target, files[2].getName()).exists());
		// Moving the last file leaves the folder without media, so the empty view appears and the
		// grid has no children.
		assertTrue("empty", mAndroid.runUntil(() -> images.findViewById(R.id.empty).getVisibility() == View.VISIBLE, 5000));
		assertEquals(0, grid.getChildCount());
	}
}
