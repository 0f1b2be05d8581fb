/*
 * Native plugin that takes an image from the camera or from a content picker, then scales it,
 * center-crops it to the requested size and returns it as base64 JPEG. execute reads the arguments
 * and launches an activity under a request code. The callback is kept in the static sCallbacks and
 * the image parameters in the per-instance mImageData, both under that code. handleActivityResult
 * looks up and removes both entries, loads the bitmap and passes it to processPicture. Results
 * reach the callback as a JSON object holding "imageData" or "error". init must supply the
 * Activity before execute runs.
 */
package com.telvator.cocos.fairway.plugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.SparseArray;

import com.telvator.cocos.lib.DbgUtils;
import com.telvator.cocos.lib.plugin.CallbackContext;
import com.telvator.cocos.lib.plugin.NativePlugin;
import com.telvator.cocos.lib.plugin.PluginResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvatarFactoryPlugin implements NativePlugin {
	/**
	 * Target width and height in pixels, used when the arguments leave them out.
	 */
	private static final int DEFAULT_WIDTH = 84;
	private static final int DEFAULT_HEIGHT = 56;
	
	/**
	 * Values for args index 1. PHOTOLIBRARY and SAVEDPHOTOALBUM both open the same content picker.
	 */
	private static final int PHOTOLIBRARY = 0;
	private static final int CAMERA = 1;
	private static final int SAVEDPHOTOALBUM = 2;
	
	public static final String TAG = "AvatarFactory";

	/**
	 * Static, so request codes stay distinct across instances; each launch uses the current value
	 * and then increments it.
	 */
	private static int sRequestCode = 50000;
	/**
	 * Static, while mImageData belongs to each instance. handleActivityResult removes the callback
	 * before checking the image data, so the callback entry for any delivered code is dropped.
	 */
	private static SparseArray<CallbackContext> sCallbacks = new SparseArray<CallbackContext>();

	static private class ImageData {
		public int mSource;
		public float mWidth;
		public float mHeight;
		public int mQuality;

		public ImageData(int source, float width, float height, int quality)
		{
			mSource = source;
			mWidth = width;
			mHeight = height;
			mQuality = quality;
		}
	}
	
	private Activity mActivity;
	private SparseArray<ImageData> mImageData = new SparseArray<ImageData>();

	public AvatarFactoryPlugin() { }

	public void init(Activity activity) {
		mActivity = activity;
	}

	public void destroy() { }

	/**
	 * Answers no function names; it always returns null.
	 */
	public String executeFunction(String functionName, Object params, CallbackContext callbackContext) throws JSONException {
		return null;
	}
	
	public void execute(String action, Object params, CallbackContext callbackContext) throws JSONException {
		// Params that are not a JSONArray are ignored and the callback is never called.
		if (params instanceof JSONArray) {
			JSONArray args = (JSONArray)params;	
			if (action.equals("takePicture")) {
				// params: quality, source type, width, height
				int srcType = args.optInt(1, CAMERA);
				int width = args.optInt(2, DEFAULT_WIDTH);
				int height = args.optInt(3, DEFAULT_HEIGHT);

				switch (srcType) {
				case PHOTOLIBRARY:
				case SAVEDPHOTOALBUM:
					getImage(args.getInt(0), srcType, width, height, callbackContext);
					break;
				case CAMERA:
					takePicture(args.getInt(0), width, height, callbackContext);
					break;
				default:
					callbackContext.error("Invalid source type " + srcType);
				}
			}
			else {
				callbackContext.sendPluginResult(PluginResult.Status.ERROR_INVALID_COMMAND, action);
			}
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		// Returns false only for a request code with no stored ImageData, so results of other
		// requests stay unhandled here.
		CallbackContext callback = sCallbacks.get(requestCode);
		sCallbacks.remove(requestCode);
		ImageData imageData = mImageData.get(requestCode);
		if ( imageData == null )
			return result;
		mImageData.remove(requestCode);
	
		switch (imageData.mSource) {
		case PHOTOLIBRARY:
		case SAVEDPHOTOALBUM:
			if ( resultCode == Activity.RESULT_OK ) {
				Uri uri = data.getData();
				ContentResolver resolver = mActivity.getContentResolver();

				Bitmap bitmap = null;
				InputStream is = null;
				try {
					is = resolver.openInputStream(uri);
					
					/* query the image bounds first so the image can be subsampled to conserve memory */
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					// This pass only fills outWidth and outHeight. The stream is then closed and
					// reopened because the decode has consumed it.
					BitmapFactory.decodeStream(is, null, options);
					is.close();

					/* double the sample size while both dimensions stay above twice the requested size */
					int scale = 1;
					// Example: 3000 by 2000 for an 84 by 56 target doubles the scale until 3000 /
					// 32 = 93 is no longer above 168, so scale is 32 and the decode is about 93 by
					// 62.
					while (options.outWidth / scale > (2.f * imageData.mWidth) && options.outHeight / scale > (2.f * imageData.mHeight))
						scale *= 2;
					options.inSampleSize = scale;
					options.inJustDecodeBounds = false;

					is = resolver.openInputStream(uri);
					bitmap = BitmapFactory.decodeStream(is, null, options);
				} catch (Exception ex) {
					DbgUtils.loge(ex);
				} finally {
					if ( is != null ) {
						try {
							is.close();
						} catch ( Exception ex ) {}
					}
				}
				
				if ( bitmap != null )
					processPicture(bitmap, imageData, callback);
				else
					onPluginFailure("Error loading existing image " + uri.getPath(), callback);
			}
			else if ( resultCode == Activity.RESULT_CANCELED )
				onPluginFailure("Selection cancelled", callback);
			else
				onPluginFailure("Selection did not complete", callback);
			// Any known request counts as handled, including cancellations and load failures,
			// because the callback has already been answered.
			result = true;
			break;
		case CAMERA:
			if ( resultCode == Activity.RESULT_OK ) {
				Bitmap bitmap = null;
				if ( data != null ) {
					// A camera app that was given no output URI returns a small Bitmap in the
					// "data" extra; otherwise the returned URI is read instead.
					if ( data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap ) {
						bitmap = (Bitmap)data.getExtras().get("data");
					}
					if ( bitmap == null && data.getData() != null ) {
						Uri uri = data.getData();
						ContentResolver resolver = mActivity.getContentResolver();
						try {
							InputStream is = resolver.openInputStream(uri);
							bitmap = BitmapFactory.decodeStream(is);
							is.close();
						} catch (IOException ex) {
							DbgUtils.loge(ex);
						}
					}
				}
				
				if ( bitmap != null )
					processPicture(bitmap, imageData, callback);
				else
					onPluginFailure("Error capturing image: unable to retrieve valid image from intent", callback);
			}
			else if ( resultCode == Activity.RESULT_CANCELED )
				onPluginFailure("Camera cancelled", callback);
			else
				onPluginFailure("Did not complete", callback);
			result = true;
			break;
		// An unknown source value is consumed without answering the callback.
		default:
			result = true;
			break;
		}
		return result;
	}

	private void takePicture(int quality, int paramWidth, int paramHeight, CallbackContext callbackContext) {
		sCallbacks.put(sRequestCode, callbackContext);
		mImageData.put(sRequestCode, new ImageData(CAMERA, paramWidth, paramHeight, quality));
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The post-increment launches with the same code that was just stored in both maps.
		mActivity.startActivityForResult(intent, sRequestCode++);
	}

	private void getImage(int quality, int sourceType, int width, int height, CallbackContext callbackContext) {
		// execute only calls this for picker types, but a CAMERA value is still sent on to
		// takePicture.
		if ( sourceType == CAMERA ) {
			takePicture(quality, width, height, callbackContext);
		}
		else {
			sCallbacks.put(sRequestCode, callbackContext);
			mImageData.put(sRequestCode, new ImageData(sourceType, width, height, quality));

			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			mActivity.startActivityForResult(Intent.createChooser(intent, "Get Picture"), sRequestCode++);
		}
	}

	private void processPicture(Bitmap bitmap, ImageData imageData, CallbackContext callbackContext) {
		ByteArrayOutputStream jpeg_data = new ByteArrayOutputStream();
		try {
			float currentWidth = bitmap.getWidth();
			float currentHeight = bitmap.getHeight();

			/* compute our crop rect then scale image before cropping
			 * if the current aspect is wider than the desired aspect we scale the current image to the height, crop on the left & right
			 * otherwise we scale the current image to the width, crop top & bottom
			 */
			float newWidth, newHeight;
			float offsetX = 0.f, offsetY = 0.f;
			// The image is scaled to cover the requested size and the excess is cut from the
			// center. Example: 400 by 300 to 84 by 56 is not wider than 1.5, so it scales to 84 by
			// 63; offsetY is then 4 and the crop keeps rows 4 to 59.
			if (currentWidth / currentHeight > imageData.mWidth / imageData.mHeight) {
				//keep height, crop left & right
				newHeight = imageData.mHeight;
				newWidth = Math.round( (newHeight / currentHeight) * currentWidth );
				offsetX = Math.max(0, Math.round( (newWidth / 2.f) - (imageData.mWidth / 2.f) ));
				offsetY = 0;
			} else {
				//keep width, crop top & bottom
				newWidth = imageData.mWidth;
				newHeight = Math.round( (newWidth / currentWidth) * currentHeight );
				offsetX = 0;
				offsetY = Math.max(0, Math.round( (newHeight / 2.f) - (imageData.mHeight / 2.f) ));
			}
			
			//avoid scaling up
			newWidth = Math.min(newWidth, currentWidth);
			// Together with the previous line, this keeps a small source at its own size. Example:
			// 60 by 40 for an 84 by 56 target first becomes 84 by 56 and is then clamped back to
			// 60 by 40.
			newHeight = Math.min(newHeight, currentHeight);
			
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(newWidth), Math.round(newHeight), true);
			// a smaller image is not scaled up, so the crop is kept inside it
			int cropWidth = Math.min((int)imageData.mWidth, scaledBitmap.getWidth());
			int cropHeight = Math.min((int)imageData.mHeight, scaledBitmap.getHeight());
			// Each offset is capped at the spare width or height, so the crop rectangle always
			// lies inside the scaled bitmap. In the 60 by 40 case the crop is the whole 60 by 40
			// at 0, 0.
			Bitmap croppedBitmap = Bitmap.createBitmap(scaledBitmap, Math.min(Math.round(offsetX), scaledBitmap.getWidth() - cropWidth), Math.min(Math.round(offsetY), scaledBitmap.getHeight() - cropHeight), cropWidth, cropHeight);
			// mQuality comes from args index 0 and is passed straight to compress as the JPEG
			// quality.
			if ( croppedBitmap.compress(Bitmap.CompressFormat.JPEG, imageData.mQuality, jpeg_data) ) {
				byte[] code = jpeg_data.toByteArray();
				// Base64.DEFAULT inserts line breaks into the encoded text.
				byte[] output = Base64.encode(code, Base64.DEFAULT);
				String js_out = new String(output);
				onPluginSuccess(js_out, callbackContext);
			}
			else
				onPluginFailure("Failed to compress image", callbackContext);
		} catch (Exception ex) {
			// Errors from scaling, cropping or compressing end up here and are reported to the
			// callback.
			DbgUtils.loge(ex);
			onPluginFailure("Error processing image: " + ex.getMessage(), callbackContext);
		}
	}

	private void onPluginSuccess(String imageData, CallbackContext callbackContext) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("imageData", imageData);
			// Success takes the form {"imageData": <base64>} with status OK.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, obj));
		} catch (JSONException ex) {
			DbgUtils.loge(ex);
			callbackContext.error(ex.getMessage());
		}
	}

	private void onPluginFailure(String err, CallbackContext callbackContext) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("error", err);
			// Failure takes the form {"error": <message>} with status ERROR. If building the JSON
			// fails, the message goes through callbackContext.error instead.
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, obj));
		} catch (JSONException ex) {
			DbgUtils.loge(ex);
			callbackContext.error(ex.getMessage() + " : " + err);
		}
	}
}
