/*
 * Drives the file selector and save screens through Robolectric as a user would and checks what
 * they hand back. The selector test opens a folder, picks files, waits for a thumbnail to replace
 * its placeholder and reads the chosen paths from the result intent. It does this first in
 * multiple mode, then with the type alone. The save test shares a picture and then a text, checks
 * the offered date-based name, and reads the saved files. Both find list rows through position,
 * which matches rows by File.
 */
package org.me.file.selector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.me.file.holders.WorkHolder;
import org.me.file.templates.Mode;
import org.me.file.templates.Type;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Android;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SelectorTest {

	/**
	 * Files picked in a folder come back under LIST; an image row shows its thumbnail.
	 */
	@Test
	public void selectorActivityReturnsTheChosenFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		File notes = new File(Environment.getExternalStorageDirectory(), "Notes");
		notes.mkdirs();
		// A red 640x480 JPEG, wide enough that its thumbnail must be scaled down.
		File photo = picture(new File(notes, "photo.jpg"));
		File text = new File(notes, "list.txt");
		Files.write(text.toPath(), "milk".getBytes());
		Intent intent = new Intent(app, SelectorActivity.class).putExtra(SelectorActivity.TYPE, (Parcelable) Type.FILE)
				.putExtra(SelectorActivity.MODE, (Parcelable) Mode.MULTI);
		Android android = new Android(app);
		SelectorActivity selector = android.launch(intent);
		ListView list = selector.findViewById(R.id.file_selector_list);
		// Clicking the folder opens it; the two picks that follow are looked up in the list it now
		// shows.
		list.performItemClick(null, position(list, notes), 0);
		list.performItemClick(null, position(list, photo), 0);
		list.performItemClick(null, position(list, text), 0);
		Host.idle(0);
		ImageView icon = list.getChildAt(position(list, photo)).findViewById(R.id.file_selector_icon);
		// The icon holds a WorkHolder placeholder until its thumbnail is loaded; up to five
		// seconds are allowed.
		assertTrue(android.runUntil(() -> !(icon.getDrawable() instanceof WorkHolder), 5000));
		Bitmap thumbnail = ((BitmapDrawable) icon.getDrawable()).getBitmap();
		assertTrue(thumbnail.getWidth() <= 80);
		// Pixel (1,1) must still be near pure red; the bounds leave room for JPEG error.
		assertTrue(Color.red(thumbnail.getPixel(1, 1)) > 0xe0 && Color.green(thumbnail.getPixel(1, 1)) < 0x20);
		selector.findViewById(R.id.file_selector_button_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		// Paths come back in pick order, without the folder that was opened.
		assertEquals(Arrays.asList(photo.getPath(), text.getPath()),
				shadowOf(selector).getResultIntent().getStringArrayListExtra(SelectorActivity.LIST));

		// a caller giving the type alone gets the single choice
		SelectorActivity single = android.launch(new Intent(app, SelectorActivity.class).putExtra(SelectorActivity.TYPE, (Parcelable) Type.FILE));
		ListView rows = single.findViewById(R.id.file_selector_list);
		// With no MODE each pick replaces the last, so only the text file, clicked last, is
		// returned.
		rows.performItemClick(null, position(rows, notes), 0);
		rows.performItemClick(null, position(rows, photo), 0);
		rows.performItemClick(null, position(rows, text), 0);
		single.findViewById(R.id.file_selector_button_ok).performClick();
		assertEquals(Arrays.asList(text.getPath()), shadowOf(single).getResultIntent().getStringArrayListExtra(SelectorActivity.LIST));
		android.shutdown();
	}

	/**
	 * Another app shares a JPEG, as a content URI, and then a text; each is saved under the typed
	 * name, kept to its letters and digits and 32 characters, in the folder the user opened.
	 */
	@Test
	public void saveActivityCopiesSharedFileAndWritesSharedText() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.device(app);
		File inbox = new File(Environment.getExternalStorageDirectory(), "Inbox");
		inbox.mkdirs();
		// Made in the app's cache, outside Inbox, and reaching the activity only through the
		// content URI.
		File shared = picture(new File(app.getExternalCacheDir(), "shared.jpg"));
		Android android = new Android(app);
		Uri content = Uri.parse("content://com.example.gallery/images/7");
		// The resolver hands out this file's stream for the URI, as a sharing app would.
		shadowOf(app.getContentResolver()).registerInputStream(content, new FileInputStream(shared));
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, content);
		SaveActivity save = save(android, image, inbox, "beach");
		assertTrue(android.runUntil(save::isFinishing, 5000));
		assertEquals(app.getString(R.string.file_selector_ok), ShadowToast.getTextOfLatestToast());
		// Byte-for-byte copy; the .jpg extension follows the image/jpeg type.
		assertArrayEquals(Files.readAllBytes(shared.toPath()), Files.readAllBytes(new File(inbox, "beach.jpg").toPath()));

		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "call Anna");
		// Worked name: dropping the slash, colon, commas and spaces leaves 39 letters. Keeping the
		// first 32 ends at "pos", and text/plain adds .txt.
		SaveActivity note = save(android, text, inbox, "to/do: call Anna, then the bank and the post office");
		assertTrue(android.runUntil(note::isFinishing, 5000));
		assertEquals("call Anna", new String(Files.readAllBytes(new File(inbox, "todocallAnnathenthebankandthepos.txt").toPath())));
		android.shutdown();
	}

	private static SaveActivity save(Android android, Intent share, File folder, String name) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the system picks the activity by the manifest's filter
		ComponentName target = share.resolveActivity(app.getPackageManager());
		assertEquals(SaveActivity.class.getName(), target.getClassName());
		// Floored to a whole second, e.g. 5700 ms to 5000 ms, so that an offered name with no
		// milliseconds does not parse to earlier than the start.
		long start = System.currentTimeMillis() / 1000 * 1000;
		SaveActivity save = android.launch(new Intent(share).setComponent(target));
		EditText input = save.findViewById(R.id.input);
		// today's date and time is the name offered
		SimpleDateFormat format = new SimpleDateFormat();
		// Applied as a localized pattern, so a successful parse shows the offered name is in that
		// resource's format.
		format.applyLocalizedPattern(app.getString(R.string.file_selector_datatime_format));
		long offered = format.parse(input.getText().toString()).getTime();
		assertTrue(offered >= start && offered <= System.currentTimeMillis());
		ListView list = save.findViewById(R.id.file_selector_list);
		// The folder is opened as the save target before the name is typed.
		list.performItemClick(null, position(list, folder), 0);
		input.setText(name);
		save.findViewById(R.id.file_selector_button_ok).performClick();
		return save;
	}

	private static File picture(File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// Opaque red in ARGB.
		bitmap.eraseColor(0xffff0000);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	private static int position(ListView list, File file) {
		// Rows match by File equality, so callers pass the same paths the list holds.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (file.equals(list.getAdapter().getItem(i))) {
				return i;
			}
		}
		// A missing row fails the test and names the file.
		throw new AssertionError(file + " not listed");
	}
}
