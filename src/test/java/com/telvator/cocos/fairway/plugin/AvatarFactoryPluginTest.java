/*
 * Checks the takePicture action of AvatarFactoryPlugin through a launched FairwayActivity. The
 * request helper runs the action with a chosen source and returns the activity it started for a
 * result. The answer helper feeds a result back, and the asserts read what the plugin left in the
 * shared CallbackContext. An accepted picture from either source must come back as an OK result
 * whose imageData is Base64 of a JPEG of exactly 84x56. Each cancel or bad request must give an
 * ERROR result with a fixed message.
 */
package com.telvator.cocos.fairway.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.telvator.cocos.fairway.FairwayActivity;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.PluginResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarFactoryPluginTest {
	private final FairwayActivity mActivity = Robolectric.buildActivity(FairwayActivity.class).setup().get();
	private final CallbackContext mCallback = new CallbackContext();

	// Runs takePicture from the given source; returns the request it started.
	private ShadowActivity.IntentForResult request(int source) throws Exception {
		// 84 and 56 match the size that assertAvatar checks; source 1 is the camera and 0 the
		// library.
		mActivity.execute("takePicture", new JSONArray("[50, " + source + ", 84, 56]"), mCallback);
		return shadowOf(mActivity).getNextStartedActivityForResult();
	}

	private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent data) {
		shadowOf(mActivity).receiveResult(request.intent, resultCode, data);
	}

	private void assertAvatar() throws Exception {
		assertEquals(PluginResult.Status.OK, mCallback.getResult().getStatus());
		// The message is JSON text whose imageData field holds Base64, decoded here with DEFAULT
		// flags.
		byte[] jpeg = Base64.decode(new JSONObject(mCallback.getResult().getMessage()).getString("imageData"), Base64.DEFAULT);
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap avatar = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
		// outMimeType reports the real encoding, so a picture returned in any other format fails
		// here.
		assertEquals("image/jpeg", options.outMimeType);
		assertEquals(84, avatar.getWidth());
		assertEquals(56, avatar.getHeight());
	}

	private void assertError(String json) {
		assertEquals(PluginResult.Status.ERROR, mCallback.getResult().getStatus());
		assertEquals(json, mCallback.getResult().getMessage());
	}

	@Test
	public void cameraPictureIsScaledAndCropped() throws Exception {
		ShadowActivity.IntentForResult request = request(1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// 400x300 has an aspect of 1.33 and 84x56 one of 1.5, so the result must be cropped as
		// well as scaled to pass.
		answer(request, Activity.RESULT_OK, new Intent().putExtra("bitmap-data", true)
				.putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
		assertAvatar();

		// an ordinary camera app sends the thumbnail without the flag and with no URI
		answer(request(1), Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
		assertAvatar();
	}

	@Test
	public void cameraCancelledAnswersError() throws Exception {
		// A cancel with null data must still answer, with a JSON error naming the camera.
		answer(request(1), Activity.RESULT_CANCELED, null);
		assertError("{\"error\":\"Camera cancelled\"}");
	}

	@Test
	public void libraryPictureIsSubsampledScaledAndCropped() throws Exception {
		ShadowActivity.IntentForResult request = request(0);
		assertEquals(Intent.ACTION_CHOOSER, request.intent.getAction());
		Intent content = request.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
		assertEquals("image/*", content.getType());
		assertTrue(content.hasCategory(Intent.CATEGORY_OPENABLE));

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// 1000x800 is far larger than 84x56, with an aspect of 1.25 against 1.5.
		Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/1");
		// Each time the URI is opened, the resolver calls this supplier for a new stream, so the
		// plugin may read the picture more than once.
		shadowOf(mActivity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
		answer(request, Activity.RESULT_OK, new Intent().setData(uri));
		assertAvatar();
	}

	@Test
	public void librarySelectionCancelledAnswersError() throws Exception {
		answer(request(0), Activity.RESULT_CANCELED, null);
		assertError("{\"error\":\"Selection cancelled\"}");
	}

	@Test
	public void badRequestsAnswerErrors() throws Exception {
		// Source 9 is neither 0 nor 1, and the expected message is plain text rather than JSON,
		// unlike the cancel errors.
		request(9);
		assertError("Invalid source type 9");
		// An unknown action must answer ERROR_INVALID_COMMAND with the action name as its message.
		mActivity.execute("recordVideo", new JSONArray(), mCallback);
		assertEquals(PluginResult.Status.ERROR_INVALID_COMMAND, mCallback.getResult().getStatus());
		assertEquals("recordVideo", mCallback.getResult().getMessage());

		// A separate plugin instance has sent no request, so it must report code 12 as not its
		// own.
		AvatarFactoryPlugin plugin = new AvatarFactoryPlugin();
		plugin.init(mActivity);
		assertFalse(plugin.handleActivityResult(12, Activity.RESULT_OK, new Intent()));
	}
}
