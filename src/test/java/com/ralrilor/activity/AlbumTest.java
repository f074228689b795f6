/*
 * Creates real picture and video files under a temporary PATH_APP/dev1 and drives the album
 * screens opened from the device's settings. These are the day grids, the per-day grids, the
 * picture pager, the video player, and selection with deletion. setUp points
 * LoginActivity.PATH_APP at the temporary root and lists dev1 as the only device, so settings
 * position 0 opens its albums; tearDown restores both. Shown images are checked by drawing a
 * tile's drawable into a 16x16 bitmap and reading its centre pixel, waiting because loading
 * happens off the main thread. The last test calls ImageHelper and VideoHelper directly to pin
 * down which folders count as days.
 */
package com.ralrilor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dingbell.ralrilor.R;
import com.ralrilor.Host;
import com.ralrilor.application.Config;
import com.ralrilor.application.Device;
import com.ralrilor.bean.ImageBucket;
import com.ralrilor.bean.ImageItem;
import com.ralrilor.bean.VideoBucket;
import com.ralrilor.util.ImageHelper;
import com.ralrilor.util.VideoHelper;
import com.ralrilor.widget.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The local albums of a device: pictures and recordings by date under PATH_APP/<devId>/, on real files. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Opaque, distinct colours, so the page or tile showing a picture can be told apart by its
	 * pixel.
	 */
	private static final int BLUE = 0xff3366cc, GREEN = 0xff33cc66;
	/**
	 * The previous PATH_APP, restored in tearDown because the field is static and outlives the
	 * test.
	 */
	private String pathApp;
	private File dev;

	@Before
	public void setUp() throws IOException {
		pathApp = LoginActivity.PATH_APP;
		LoginActivity.PATH_APP = tmp.getRoot().getAbsolutePath();
		dev = tmp.newFolder("dev1");
		Device device = new Device();
		device.setID("dev1");
		device.setNAME("Door");
		device.setOWN("1");
		Config.deviceList.clear();
		Config.deviceList.add(device);
	}

	@After
	public void tearDown() {
		LoginActivity.PATH_APP = pathApp;
		Config.deviceList.clear();
	}

	/** A small real picture at PATH_APP/dev1/<path>. */
	private File png(String path) throws IOException {
		return png(path, BLUE);
	}

	private File png(String path, int colour) throws IOException {
		File f = file(path);
		// An 8x6 bitmap filled with one colour and saved as PNG; PNG is lossless, so the colour
		// read back is exact.
		Bitmap bm = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
		bm.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private File file(String path) throws IOException {
		File f = new File(dev, path);
		// Makes the parent folders and an empty file, or keeps an existing one; png() then writes
		// the picture over it.
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	/** The tile's image comes to show the picture of the given colour (Glide loads off the main thread). */
	private static void assertShows(int colour, View tile) {
		final ImageView iv = (ImageView) tile.findViewById(R.id.image);
		// Polls for up to 10 s, because the image arrives after the tile is laid out.
		Host.waitFor(() -> colour(iv) == colour, 10000);
		// Compared as hex strings, so a failure prints readable colours.
		assertEquals(Integer.toHexString(colour), Integer.toHexString(colour(iv)));
	}

	private static int colour(ImageView iv) {
		Drawable d = iv.getDrawable();
		// 0 means no drawable yet; it never equals an opaque test colour, so the wait goes on.
		if (d == null) {
			return 0;
		}
		Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
		// The drawable is scaled into 16x16 and the centre pixel is read, so a one-colour picture
		// yields exactly its colour.
		d.setBounds(0, 0, 16, 16);
		d.draw(new Canvas(b));
		return b.getPixel(8, 8);
	}

	/** Opens an album from the device's settings row. */
	private Activity openFromSettings(int row) {
		return openAlbum(row).get();
	}

	private ActivityController<? extends Activity> openAlbum(int row) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DerviceSettingActivity.class);
		intent.putExtra("position", 0);
		// Position 0 is dev1, the only listed device; the clicked row picks the album.
		Host.launch(DerviceSettingActivity.class, intent).findViewById(row).performClick();
		return Host.open();
	}

	/** Taps the (id-less) control that reads text, once shown (the edit bar slides in). */
	private static void tap(Activity screen, String text) {
		// Half a second lets the edit bar slide in before the window is searched for the text.
		Host.run(500);
		Host.withText(screen.getWindow().getDecorView(), text).performClick();
	}

	/** Confirms the delete dialog, whose question reads question (the English strings' spacing varies). */
	private static void confirmDelete(String question) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, ((TextView) dialog.getWindow().findViewById(R.id.del_content)).getText().toString().replaceAll(" +", " "));
		dialog.getWindow().findViewById(R.id.login_txv_sure).performClick();
		// The dialog must close once confirmed.
		assertFalse(dialog.isShowing());
	}

	/** The grid's tile whose name reads text (listing order is the file system's). */
	private static int tile(GridView grid, String text) {
		// 10 ms lets the grid lay out its children, since only laid-out children are searched.
		Host.run(10);
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (Host.texts(grid.getChildAt(i)).contains(text)) {
				return i;
			}
		}
		// The failure message lists every text in the grid.
		throw new AssertionError(text + " not in " + Host.texts(grid));
	}

	@Test
	public void photoAlbumShowsDaysThenPicturesAndOpensOne() throws IOException {
		// Two days, one holding two pictures, so the day grid has 2 entries and the 2024-01-02 day
		// has 1 picture.
		File picture = png("pic/20240102/080000.png");
		png("pic/20240101/120000.png");
		png("pic/20240101/120005.png");
		Activity days = openFromSettings(R.id.picture);
		assertTrue(days instanceof ChoosePhotosActivity);
		GridView grid = (GridView) days.findViewById(R.id.gridview);
		assertEquals(2, grid.getAdapter().getCount());
		int i = tile(grid, "2024-01-02");
		assertShows(BLUE, grid.getChildAt(i));
		grid.performItemClick(grid.getChildAt(i), i, i);
		Activity day = Host.next();
		assertTrue(day instanceof ImageGridActivity);
		GridView pictures = (GridView) day.findViewById(R.id.gridview);
		assertEquals(1, pictures.getAdapter().getCount());
		assertTrue(Host.texts(day.getWindow().getDecorView()).contains("2024-01-02"));
		pictures.getChildAt(tile(pictures, "08:00:00")).findViewById(R.id.image).performClick();
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(picture.getAbsolutePath(), view.getData().getPath());
	}

	/** The album opens pictures in the system's viewer; the pager is started with a list (PicViewerActivity does so). */
	@Test
	public void picturePagerShowsOneFullScreenWithItsCounter() throws Exception {
		ArrayList<ImageItem> list = new ArrayList<ImageItem>();
		for (String name : new String[] {"080000.png", "080001.png", "080002.png"}) {
			ImageItem item = new ImageItem();
			item.imageId = name;
			// Only the middle picture is green, so the current page can be told from its
			// neighbours.
			item.imagePath = png("pic/20240102/" + name, name.equals("080001.png") ? GREEN : BLUE).getAbsolutePath();
			list.add(item);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PicActivity.class);
		intent.putExtra("List", list);
		// Position 1 shows the counter "2/3", because the counter counts from 1.
		intent.putExtra("Position", 1);
		Activity pics = Host.launch(PicActivity.class, intent);
		ViewPager pager = (ViewPager) pics.findViewById(R.id.viewPager);
		TextView counter = (TextView) pics.findViewById(R.id.position);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("2/3", counter.getText().toString());
		assertEquals("080001.png", ((TextView) pics.findViewById(R.id.name)).getText().toString());
		// All three pages are children of the pager at once.
		assertEquals(3, pager.getChildCount());
		PhotoView shown = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			if (colour(page) == GREEN) {
				shown = (PhotoView) page;
			} else {
				// Any page that is not green is a side page, scaled to 0.85.
				assertEquals("ZoomOutPageTransformer shrinks the pages beside", 0.85f, page.getScaleX(), 0.01f);
			}
		}
		assertNotNull("the second picture is a page", shown);
		assertEquals(1f, shown.getScaleX(), 0.01f);
		// The counter hides by itself after a while; up to 10 s are allowed.
		Host.waitFor(() -> counter.getVisibility() == View.GONE, 10000);
		assertEquals(View.GONE, counter.getVisibility());
		// Moving to the last page without smooth scrolling shows the counter again with "3/3" and
		// updates the name.
		pager.setCurrentItem(2, false);
		assertEquals("3/3", counter.getText().toString());
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("080002.png", ((TextView) pics.findViewById(R.id.name)).getText().toString());
		// The shown page keeps MATRIX scaling after the page change.
		assertEquals(ImageView.ScaleType.MATRIX, shown.getScaleType());
	}

	@Test
	public void videoAlbumShowsDaysWithThumbnailsAndPlaysOne() throws IOException {
		// A recording with its thumbnail: the thumbnail gives the tile its picture and is not
		// listed as a recording.
		File video = file("video/20240101/120000.avi");
		png("video/20240101/120000-thumbnail.png", GREEN);
		Activity days = openFromSettings(R.id.video);
		assertTrue(days instanceof ChooseVideoActivity);
		GridView grid = (GridView) days.findViewById(R.id.gridview);
		assertEquals(1, grid.getAdapter().getCount());
		int i = tile(grid, "2024-01-01");
		assertShows(GREEN, grid.getChildAt(i));
		grid.performItemClick(grid.getChildAt(i), i, i);
		Activity day = Host.next();
		assertTrue(day instanceof VideoGridActivity);
		GridView videos = (GridView) day.findViewById(R.id.gridview);
		assertEquals("the thumbnail is no recording", 1, videos.getAdapter().getCount());
		View tile = videos.getChildAt(tile(videos, "12:00:00"));
		assertShows(GREEN, tile);
		// The same preferences file the player writes to, read for the vitamiofail flag.
		SharedPreferences sp = day.getSharedPreferences("sanzhonghuichuang", 0);
		tile.findViewById(R.id.image).performClick();
		// peek leaves the start in place; the intent is then used to build VideoActivity by hand.
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		// The flag is already set when the player is started, before it runs; while it stays set,
		// the next tap goes to an outside player.
		assertTrue(sp.getBoolean("vitamiofail", false));
		// Built from the captured intent, so the player gets the file to play.
		ActivityController<VideoActivity> player = Robolectric.buildActivity(VideoActivity.class, play).setup();
		VideoView view = (VideoView) player.get().findViewById(R.id.buffer);
		assertEquals(video.getAbsolutePath(), shadowOf(view).getVideoURIString());
		assertTrue(view.isPlaying());
		// the player did not come back (it failed): the next tap hands the file to another player
		tile.findViewById(R.id.image).performClick();
		Intent outside = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("video/x-msvideo", outside.getType());
		assertEquals("file", outside.getScheme());
		assertEquals(video.getAbsolutePath(), outside.getData().getPath());
		// Destroying the player clears the flag, which is checked with a default of true so that a
		// missing key also fails.
		player.pause().stop().destroy();
		assertFalse(sp.getBoolean("vitamiofail", true));
	}

	@Test
	public void photoAlbumsSelectAndDelete() throws IOException {
		File kept = png("pic/20240101/120000.png");
		File gone = png("pic/20240101/120005.png");
		png("pic/20240102/080000.png");
		ChoosePhotosActivity days = (ChoosePhotosActivity) openFromSettings(R.id.picture);
		GridView grid = (GridView) days.findViewById(R.id.gridview);
		days.findViewById(R.id.edit).performClick();
		// Delete with nothing selected only shows a toast.
		tap(days, "Delete");
		assertEquals("Select at least one item", ShadowToast.getTextOfLatestToast());
		// all_nornal selects every day (title "Selected 2 item(s)"); all_selected then clears the
		// selection, which the second empty-selection toast proves.
		days.findViewById(R.id.all_nornal).performClick();
		assertEquals("Selected 2 item(s)", days.title.getText().toString());
		days.findViewById(R.id.all_selected).performClick();
		// Reset so that the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		tap(days, "Delete");
		assertEquals("Select at least one item", ShadowToast.getTextOfLatestToast());
		int i = tile(grid, "2024-01-02");
		// In edit mode, an item click selects the day instead of opening it.
		grid.performItemClick(grid.getChildAt(i), i, i);
		tap(days, "Delete");
		// The day-level question has no question mark; the per-day ones below end with "?".
		confirmDelete("Delete 1 item(s)");
		// Deleting a day removes its whole folder.
		assertFalse(new File(dev, "pic/20240102").exists());
		assertEquals(1, grid.getAdapter().getCount());
		// After the delete, edit mode ends and the edit button shows again.
		assertTrue(days.findViewById(R.id.edit).isShown());

		i = tile(grid, "2024-01-01");
		grid.performItemClick(grid.getChildAt(i), i, i);
		Activity day = Host.next();
		GridView pictures = (GridView) day.findViewById(R.id.gridview);
		// A long click starts selection with that picture.
		pictures.getChildAt(tile(pictures, "12:00:05")).findViewById(R.id.image).performLongClick();
		assertEquals("Selected 1 item(s)", ((TextView) day.findViewById(R.id.bucketName)).getText().toString());
		tap(day, "Delete");
		confirmDelete("Delete 1 item(s)?");
		assertFalse(gone.exists());
		assertTrue(kept.exists());
		assertEquals(1, pictures.getAdapter().getCount());
	}

	@Test
	public void videoAlbumsSelectAndDelete() throws IOException {
		// Both recordings of the day together with their thumbnails; all four files must go when
		// the two recordings are deleted.
		File[] gone = {file("video/20240101/120000.avi"), png("video/20240101/120000-thumbnail.png"),
				file("video/20240101/120100.avi"), png("video/20240101/120100-thumbnail.png")};
		file("video/20240102/080000.avi");
		ActivityController<? extends Activity> album = openAlbum(R.id.video);
		ChooseVideoActivity days = (ChooseVideoActivity) album.get();
		GridView grid = (GridView) days.findViewById(R.id.gridview);
		int i = tile(grid, "2024-01-01");
		grid.performItemClick(grid.getChildAt(i), i, i);
		Activity day = Host.next();
		day.findViewById(R.id.edit).performClick();
		ShadowToast.reset();
		tap(day, "Delete");
		assertEquals("Select at least one item", ShadowToast.getTextOfLatestToast());
		day.findViewById(R.id.all_nornal).performClick();
		tap(day, "Delete");
		confirmDelete("Delete 2 item(s)?");
		for (File f : gone) {
			assertFalse(f.getName(), f.exists());
		}
		// Finishing the day screen and pausing then resuming the album makes the day list read the
		// folders again, dropping the emptied day.
		day.finish();
		album.pause().resume();
		assertEquals("the emptied day is no longer listed", 1, grid.getAdapter().getCount());
		days.findViewById(R.id.edit).performClick();
		days.findViewById(R.id.all_nornal).performClick();
		tap(days, "Delete");
		confirmDelete("Delete 1 item(s)?");
		assertFalse(new File(dev, "video/20240102").exists());
		assertEquals(0, grid.getAdapter().getCount());
	}

	/** Albums opened while still empty list what is kept meanwhile when they come back to the front. */
	@Test
	public void emptyAlbumsShowWhatIsKeptMeanwhile() throws IOException {
		// Opened while dev1 has no pic folder, so the grid starts empty.
		ActivityController<? extends Activity> album = openAlbum(R.id.picture);
		GridView grid = (GridView) album.get().findViewById(R.id.gridview);
		assertEquals(0, grid.getAdapter().getCount());
		png("pic/20240101/120000.png");
		// Pausing and resuming make the album list the picture created in between.
		album.pause().resume();
		assertEquals(1, grid.getAdapter().getCount());
		// tile() throws when the text is absent, so this call is the check.
		tile(grid, "2024-01-01");

		album = openAlbum(R.id.video);
		grid = (GridView) album.get().findViewById(R.id.gridview);
		assertEquals(0, grid.getAdapter().getCount());
		file("video/20240101/120000.avi");
		album.pause().resume();
		assertEquals(1, grid.getAdapter().getCount());
		tile(grid, "2024-01-01");
	}

	@Test
	public void foldersListDaysWithFilesOnly() throws IOException {
		String pic = new File(dev, "pic").getPath(), video = new File(dev, "video").getPath();
		// null, not an empty list, both when pic is missing and when it exists with no days.
		assertNull(new ImageHelper().getImageBuckets(pic));
		new File(pic).mkdirs();
		assertNull(new ImageHelper().getImageBuckets(pic));
		File picture = png("pic/20240101/120000.png");
		// An empty day folder and a file lying directly in pic are both skipped.
		new File(dev, "pic/20240102").mkdirs();
		file("pic/stray.png");
		List<ImageBucket> days = new ImageHelper().getImageBuckets(pic);
		assertEquals("empty folders and plain files are no days", 1, days.size());
		assertEquals("20240101", days.get(0).bucketName);
		assertEquals("120000.png", days.get(0).imageList.get(0).imageId);
		assertEquals(picture.getAbsolutePath(), days.get(0).imageList.get(0).imagePath);

		assertNull(new VideoHelper().getVideoBuckets(video));
		File recording = file("video/20240101/120000.avi");
		// A file path instead of a folder also gives null.
		assertNull("a file is no folder of days", new VideoHelper().getVideoBuckets(recording.getPath()));
		// A thumbnail adds no recording, and an empty day folder adds no day.
		png("video/20240101/120000-thumbnail.png");
		new File(dev, "video/20240102").mkdirs();
		List<VideoBucket> vdays = new VideoHelper().getVideoBuckets(video);
		assertEquals(1, vdays.size());
		assertEquals(1, vdays.get(0).videoList.size());
		assertEquals("120000.avi", vdays.get(0).videoList.get(0).videoName);
		assertEquals(recording.getAbsolutePath(), vdays.get(0).videoList.get(0).videoPath);
	}
}
