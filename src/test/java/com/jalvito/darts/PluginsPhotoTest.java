/*
 * Drives the photo calls of Plugins the way the game would, under Robolectric, and checks the
 * messages and stored files they produce. In the camera and album flows, a Plugins call starts
 * CameraActivity or BrowsePictureActivity, which starts the camera or gallery app for a result.
 * The test builds that activity from the started intent, writes or picks a picture itself, and
 * delivers the result. The flow ends with a PhotoPathDidReceived message in UnityPlayer.sent whose
 * text is the stored photo's name, or empty when nothing was stored. ListAllPhoto's JSON index
 * then shows where that photo lives.
 */
package com.jalvito.darts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvito.darts.camera.BrowsePictureActivity;
import com.jalvito.darts.camera.CameraActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsPhotoTest {

	private Activity player;

	@Before
	public void setUp() {
		// UnityPlayer.sent is static and outlives each test, so it is emptied first; lastSent and
		// the assertions then read only this test's messages.
		UnityPlayer.sent.clear();
		// The player activity the Plugins calls start their screens from; the tests take each
		// started intent from its shadow.
		player = Robolectric.buildActivity(BlueToothActivity.class).setup().get();
	}

	/**
	 * Writes a blank width x height bitmap as a JPEG at quality 90, so the file decodes as a real
	 * picture of that size.
	 */
	private static void writePicture(File file, int width, int height) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	private static String[] lastSent() {
		// Latest message as {object, method, text}; fails with an index error when nothing has
		// been sent.
		return UnityPlayer.sent.get(UnityPlayer.sent.size() - 1);
	}

	/**
	 * Shared between openCamera and answerCamera, so openCamera must run first, and the picture
	 * must be written to shot between the two calls.
	 */
	private ActivityController<CameraActivity> camera;
	private Intent capture;
	private File shot;

	/**
	 * Plugins.PhotoFromCamera, up to the camera app, which is to save its shot in shot.
	 */
	private void openCamera() {
		Plugins.PhotoFromCamera("Board");
		// Robolectric does not launch a started intent by itself, so CameraActivity is built from
		// the intent PhotoFromCamera started on the player.
		camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(player).getNextStartedActivity()).setup();
		capture = shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// The capture intent's EXTRA_OUTPUT Uri names the file the camera app would write; the
		// tests write that file themselves.
		shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/**
	 * The camera app returns; returns the name the game heard.
	 */
	private String answerCamera(int resultCode) {
		// Null data means the result carries only the code, so the picture can be found only
		// through the output file.
		shadowOf(camera.get()).receiveResult(capture, resultCode, null);
		assertTrue(camera.get().isFinishing());
		assertEquals("PhotoPathDidReceived", lastSent()[1]);
		// The message text: the stored photo's name, or empty when nothing was stored.
		return lastSent()[2];
	}

	/**
	 * Takes a width x height photo through Plugins.PhotoFromCamera.
	 */
	private String takePhoto(int resultCode, int width, int height) throws IOException {
		openCamera();
		writePicture(shot, width, height);
		return answerCamera(resultCode);
	}

	private String storedPath(String name) throws Exception {
		// ListAllPhoto returns a JSON object keyed by photo name; each entry's KEY PATH is the
		// stored file.
		return new JSONObject(Plugins.ListAllPhoto()).getJSONObject(name).getString("KEY PATH");
	}

	@Test
	public void photoFromCameraIsStoredScaledAndRecorded() throws Exception {
		String name = takePhoto(Activity.RESULT_OK, 3000, 2000);
		Bitmap stored = BitmapFactory.decodeFile(storedPath(name));
		// A 3000 x 2000 shot is expected scaled to 1024 wide with its ratio kept: 2000 * 1024 /
		// 3000 = 682.7, so 683 high.
		assertEquals(1024, stored.getWidth());
		assertEquals(683, stored.getHeight());
	}

	@Test
	public void cancelledCameraAnswersEmpty() throws Exception {
		assertEquals("", takePhoto(Activity.RESULT_CANCELED, 300, 200));
		// A cancelled shot adds no entry, so the index stays empty.
		assertEquals(0, new JSONObject(Plugins.ListAllPhoto()).length());
	}

	@Test
	public void cameraTurnedWhileOpenKeepsItsShot() throws Exception {
		openCamera();
		// Clearing first means the check after recreate sees only what the recreated activity
		// starts.
		shadowOf(camera.get()).clearNextStartedActivities();
		// Recreation, as on a turn of the device, must not start a second capture. It must also
		// keep the output path, since the answer's name matches the file chosen before it.
		camera.recreate();
		assertNull(shadowOf(camera.get()).getNextStartedActivity());
		writePicture(shot, 300, 200);
		assertEquals(shot.getName(), answerCamera(Activity.RESULT_OK));
		assertTrue(new File(storedPath(shot.getName())).exists());
	}

	@Test
	public void shotThatIsNoPictureIsKept() throws Exception {
		openCamera();
		// An empty file: the result code is OK, but the file decodes to no picture.
		new FileOutputStream(shot).close();
		assertEquals("", answerCamera(Activity.RESULT_OK));
		// The unreadable shot stays on disk.
		assertTrue(shot.exists());
	}

	/**
	 * Plugins.PhotoFromAlbum, the gallery answering with the result given.
	 */
	private void pickFromAlbum(int resultCode, Intent data) {
		Plugins.PhotoFromAlbum("Board");
		// BrowsePictureActivity is built from the intent PhotoFromAlbum started, then answers its
		// gallery request with the given code and data.
		BrowsePictureActivity album = Robolectric.buildActivity(BrowsePictureActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
		shadowOf(album).receiveResult(shadowOf(album).getNextStartedActivityForResult().intent, resultCode, data);
		assertTrue(album.isFinishing());
		assertEquals("PhotoPathDidReceived", lastSent()[1]);
	}

	@Test
	public void photoFromAlbumIsStoredAndThePickedPictureKept() throws Exception {
		File picked = new File(player.getCacheDir(), "gallery.jpg");
		writePicture(picked, 512, 256);
		pickFromAlbum(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// 512 x 256 is expected at 1024 x 512: the width goes to 1024 even when that means scaling
		// up, and the ratio is kept.
		Bitmap stored = BitmapFactory.decodeFile(storedPath(lastSent()[2]));
		assertEquals(1024, stored.getWidth());
		assertEquals(512, stored.getHeight());
		// The stored photo is a separate file; the gallery's own file stays.
		assertTrue(picked.exists());

		// Nothing picked, or a file that is no picture: nothing is stored
		String index = Plugins.ListAllPhoto();
		// Compared with the index read just before, to show that neither failed pick adds an
		// entry.
		pickFromAlbum(Activity.RESULT_CANCELED, null);
		assertEquals("", lastSent()[2]);
		File notAPicture = new File(player.getCacheDir(), "notes.txt");
		new FileOutputStream(notAPicture).close();
		pickFromAlbum(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
		assertEquals("", lastSent()[2]);
		assertEquals(index, Plugins.ListAllPhoto());
		assertTrue(picked.exists());
	}

	@Test
	public void editPhotoRedrawsItAs512Square() throws Exception {
		String name = takePhoto(Activity.RESULT_OK, 300, 200);
		// The picture is 300 x 200 before the edit; the test expects a 512 x 512 PNG whatever the
		// source size.
		Plugins.EditPhotoWithName("Board", name, 10, 20, 1.5f, 30);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap edited = BitmapFactory.decodeFile(storedPath(name), options);
		assertEquals(512, edited.getWidth());
		assertEquals(512, edited.getHeight());
		// outMimeType is filled in by the decode, so it tells the format written: PNG rather than
		// the JPEG that was taken.
		assertEquals("image/png", options.outMimeType);
	}

	@Test
	public void deletedPhotoLeavesTheIndex() throws Exception {
		String name = takePhoto(Activity.RESULT_OK, 300, 200);
		assertTrue(new JSONObject(Plugins.ListAllPhoto()).has(name));
		// After deletion the name is no longer a key in the index.
		Plugins.DeletePhotoForName(name);
		assertFalse(new JSONObject(Plugins.ListAllPhoto()).has(name));
	}

	@Test
	public void mainActivityOpensTheAlbumForHello() {
		// Started on its own, with no player
		UnityPlayer.currentActivity = null;
		// MainActivity is built alone, with currentActivity cleared, so it must not depend on a
		// player being set.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The content view's first child is the layout; that layout's first child is a TextView
		// showing R.string.hello.
		ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(main.getString(R.string.hello), ((TextView) layout.getChildAt(0)).getText().toString());
		Intent album = shadowOf(main).getNextStartedActivity();
		assertEquals(BrowsePictureActivity.class.getName(), album.getComponent().getClassName());
		// The album is started with "hello" as the object name under Keys.NAME_OBJECT.
		assertEquals("hello", album.getStringExtra(Keys.NAME_OBJECT));
	}
}
