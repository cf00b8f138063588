/*
 * Shows a survey page in a shared static WebView and connects that page's JavaScript with the host
 * app's SurveyManager2 listener. onCreate attaches the WebView, starts the page's startSurvey
 * script, and resets pendingResponses. choseOption starts image capture: it requests permissions,
 * opens a camera or gallery intent, and the result goes through onActivityResult, getScaledImage
 * and saveImageToQuestion, which writes a PNG and hands a base64 copy to the page.
 * gotoPostResponse signs and uploads a response, passes the reply to the page, and reports it to
 * the listener. The static fields are shared between the static helpers and the running activity,
 * so those helpers rely on onCreate having set appContext and pendingResponses; onDestroy tears
 * the shared views down.
 */
package com.jaldevel.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JaldevelWebActivity extends Activity {

	/**
	 * Set to this activity in onCreate; the static helpers such as download and fetchFailedUpload
	 * use it, so they need onCreate to have run.
	 */
	static Context appContext;
	/**
	 * When 1, each upload reply in gotoPostResponse ends by passing all of pendingResponses to
	 * jaldevelClosed.
	 */
	public static int closeAction = 0;
	static Activity activity = null;
	/**
	 * Replaced with an empty array in every onCreate; prepareResponseJSON appends one object for
	 * each upload reply.
	 */
	static JSONArray pendingResponses;
	/**
	 * Holds the extraParam read from the last upload reply by parseResponseStatus; it is passed to
	 * the listener callbacks.
	 */
	static String extraParam = "";
	/**
	 * Created outside this class. onCreate moves it into this activity, and onDestroy destroys it
	 * and sets it to null.
	 */
	public static WebView webView;
	public static ActivityHolder jsBridge;
	private Uri imageUri;
	public Bitmap selectedImage;
	/**
	 * The request codes tell gallery results from camera results in onActivityResult.
	 */
	private int galleryRequestCode = 1;
	private int cameraRequestCode = 2;

	/**
	 * Set by choseOption to the id the page supplied; saveImageToQuestion uses it as the file's
	 * base name and then appends ".png".
	 */
	String imageName;
	ArrayList<String> imageNames = new ArrayList<String>();
	ArrayList<File> imageFiles = new ArrayList<File>();

	/* call for the runtime permission if device is on the marshmallow or above(>= 23) */

	@TargetApi(Build.VERSION_CODES.M)
	private void requestCameraPermission() {
		// The camera permission is requested first, under code 100. Once it is granted,
		// onRequestPermissionsResult calls back here, so the storage permission is requested next
		// under code 123. launchCamera runs only when both are granted.
		if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
				Toast.makeText(appContext, "Permission to use Camera", Toast.LENGTH_SHORT).show();
			}

			// Request the permission, pass the special code
			requestPermissions(new String[]{Manifest.permission.CAMERA}, 100);
		} else if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				Toast.makeText(appContext, "Permission to use External storage", Toast.LENGTH_SHORT).show();
			}

			// Request the permission
			requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
		} else {
			launchCamera();
		}
	}

	private void launchCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File imageFile = createImageFile();
		if (imageFile == null) {
			Toast.makeText(appContext, "Could not create the picture folder", Toast.LENGTH_SHORT).show();
			return;
		}
		// From Android 7 a file:// URI may not leave the app: the camera gets one from the app's FileProvider.
		imageUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				? FileProvider.getUriForFile(appContext, "sydavel", imageFile) : Uri.fromFile(imageFile);
		// The camera writes the full-size image to imageUri, and onActivityResult later reads it
		// from there; the result intent is not used for camera captures.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

		// If no app can handle the capture intent, nothing happens and the user gets no message.
		if (intent.resolveActivity(appContext.getPackageManager()) != null) {
			startActivityForResult(intent, cameraRequestCode);
		}
	}

	/**
	 * Builds a double-quoted JavaScript string literal for a javascript: URL. "%" is escaped
	 * because it could otherwise be read as a percent-escape when the URL is loaded. U+2028 and
	 * U+2029 are escaped because older JavaScript treats them as line breaks inside string
	 * literals.
	 */
	private static String toJsString(String value) {
		return JSONObject.quote(value)
				.replace("%", "\\u0025")
				.replace(String.valueOf((char) 0x2028), "\\u2028")
				.replace(String.valueOf((char) 0x2029), "\\u2029");
	}

	/**
	 * The reply succeeds only when responseId is the string "0". If the reply is not JSON, or
	 * lacks responseId or extraParam, the result is false and extraParam keeps the value from the
	 * previous call.
	 */
	private static boolean parseResponseStatus(String result) {
		boolean isResponseSuccess = false;
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getString("responseId").equals("0")) {
				extraParam = jsonObject.getString("extraParam");
				isResponseSuccess = true;
			} else {
				extraParam = jsonObject.getString("extraParam");
				isResponseSuccess = false;
			}
		} catch (JSONException e) {
			isResponseSuccess = false;
		}

		return isResponseSuccess;

	}

	private void pickFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		// ACTION_GET_CONTENT lets the user pick from any image provider; the chosen URI arrives in
		// onActivityResult under galleryRequestCode.
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, galleryRequestCode);
	}

	//Creating the image file to get the capture image
	private File createImageFile() {
		// The folder sits under the public Pictures directory and is named after the app_name
		// string resource; null is returned when it can't be created.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getResources().getString(R.string.app_name));
		if (!file.exists() && !file.mkdirs()) {
			return null;
		}
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// File names take the form IMG_yyyyMMdd_HHmmss.png and have one-second resolution.
		File mediaFile = new File(file.getPath() + File.separator + "IMG_" + timeStamp + ".png");
		return mediaFile;
	}

	/**
	 * Parses a JSON array of survey ids and starts SurveyHtmlTask only when connected; when
	 * offline, nothing happens and the listener is not told.
	 */
	public static void download(String surveyIdsString) {
		ArrayList<String> surveyIds = new ArrayList<String>();
		ConnectivityChecker connectivityChecker = new ConnectivityChecker(appContext);
		if (connectivityChecker.isConnected()) {
			try {
				JSONArray jsonArray = new JSONArray(surveyIdsString);
				for (int i = 0; i < jsonArray.length(); i++) {
					surveyIds.add(jsonArray.getString(i));
				}
			} catch (JSONException e) {
				// After a parse error the listener is told, but the task below still runs with
				// whatever ids were read before the error, possibly none.
				if (SurveyManager2.listener != null) {
					SurveyManager2.listener.jaldevelSurveyFetchFailed(e.toString(), SurveyManager2.extra);
				}
			}
			new SurveyHtmlTask(appContext, surveyIds) {
				@Override
				final void onHtmlLoaded() {
					// Once the HTML has loaded, a survey with a non-zero id is shown from the HTML
					// stored under that id. A missing entry loads the empty default.
					if(SurveyManager2.surveyId != 0) {
						SurveyManager2.myWebView.loadDataWithBaseURL("", EncryptionKeyManager.getPreference(appContext, "" + SurveyManager2.surveyId, ""), "text/html", "utf-8", "");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void saveImageToQuestion() {
		// Null here means getScaledImage failed, so the page is not told anything.
		if (selectedImage == null) {
			return;
		}
		File file = new File(SurveyManager2.locationDir, imageName + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			selectedImage.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException e) {
			return;
		}
		// The name passed to the page and recorded below includes the extension.
		imageName = imageName + ".png";
		// The data URL is built from the JPEG bytes of getBytesFromBitmap, not from the PNG file
		// written above.
		String jasonBase = "data:image/png;base64," + Base64.encodeToString(getBytesFromBitmap(selectedImage), Base64.DEFAULT);
		webView.loadUrl("javascript:addImageOnQuestion('" + jasonBase + "','" + imageName + "')");
		imageNames.add(imageName);
		imageFiles.add(file);
	}

	/**
	 * Reports a failed survey fetch together with the time since last_fetch_request_timestamp, a
	 * millisecond value stored as a string with default "0". The query is signed with the key
	 * stored under "543". If that key has expired, a refresh starts, but this call still signs
	 * with the current value or "NOT_SET".
	 */
	public static void fetchFailedUpload() {
		SharedPreferences preferences = appContext.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();
		long timestamp1 = Long.parseLong(preferences.getString("last_fetch_request_timestamp", "0"));
		long timestamp2 = Long.parseLong("" + calendar.getTimeInMillis());
		String timeDuration = RequestParams.calculateDuration(timestamp1, timestamp2);

		Map<String, String> params = new HashMap<String, String>();
		params.put("purpose", "upload-survey-fetch-failed");
		params.put("app_id", preferences.getString("app_id", ""));
		params.put("publisher_key", preferences.getString("publisher_key", ""));
		params.put("fetch_time_duration", timeDuration);
		String query = RequestParams.toQuery(params);

		String encryptedData = RequestSigner.sign(query, EncryptionKeyManager.getEncryptionKey(appContext, "543", "NOT_SET"));
		PostRequestTask postRequestTask = new PostRequestTask() {
			@Override
			public void onResponse(String result) {
			}
		};
		// params is cleared and reused, so the POST carries only the signed value as "q"; the
		// reply is ignored.
		params.clear();
		params.put("q", encryptedData);
		postRequestTask.params = params;
		postRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.endpoint);
	}

	/**
	 * Works the same way as fetchFailedUpload, but with the purpose upload-survey-fetch-success.
	 */
	public static void fetchSuccessUpload() {
		SharedPreferences preferences = appContext.getSharedPreferences("com.survey.one.library.shared.preference", Context.MODE_PRIVATE);
		Calendar calendar = Calendar.getInstance();
		long timestamp1 = Long.parseLong(preferences.getString("last_fetch_request_timestamp", "0"));
		long timestamp2 = Long.parseLong("" + calendar.getTimeInMillis());
		String timeDuration = RequestParams.calculateDuration(timestamp1, timestamp2);

		Map<String, String> params = new HashMap<String, String>();
		params.put("purpose", "upload-survey-fetch-success");
		params.put("app_id", preferences.getString("app_id", ""));
		params.put("publisher_key", preferences.getString("publisher_key", ""));
		params.put("fetch_time_duration", timeDuration);
		String query = RequestParams.toQuery(params);

		String encryptedData = RequestSigner.sign(query, EncryptionKeyManager.getEncryptionKey(appContext, "543", "NOT_SET"));
		PostRequestTask postRequestTask = new PostRequestTask() {
			@Override
			public void onResponse(String result) {
			}
		};
		params.clear();
		params.put("q", encryptedData);
		postRequestTask.params = params;
		postRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.endpoint);
	}

	/**
	 * A responseStatus of 1 fires jaldevelSurveySubmittedForUpload before the request, and
	 * jaldevelUploadComplete after a successful reply. After any reply, 0 also fires
	 * jaldevelUserDisqualified and 2 fires jaldevelSurveyClosed, whether or not the upload
	 * succeeded.
	 */
	public static void gotoPostResponse(final int responseStatus, String upload, final String rewardEnabled, final int reward, final String rewardCurrency, final String responseCode) {
		if(SurveyManager2.surveyId != 0) {
			SurveyManager2.responseSubmitted = true;
		}
		if (responseStatus == 1 && SurveyManager2.listener != null) {
			SurveyManager2.listener.jaldevelSurveySubmittedForUpload(reward, rewardCurrency, responseCode, Boolean.parseBoolean(rewardEnabled), SurveyManager2.extra);
		}
		// upload is already a query string; it is signed as a whole and sent as the single
		// parameter "q".
		String encryptedData = RequestSigner.sign(upload, EncryptionKeyManager.getEncryptionKey(appContext, "543", "NOT_SET"));
		Map<String, String> params = new HashMap<>();
		PostRequestTask postRequestTask = new PostRequestTask() {
			@Override
			public void onResponse(final String result) {
				// The null check is needed because onDestroy can clear webView before the reply
				// arrives.
				if (webView != null) {
					webView.loadUrl("javascript:uploadCompleted(" + toJsString(result) + ")");
				}
				// Everything below, including the entry added to pendingResponses, runs only when
				// a listener is set.
				if (SurveyManager2.listener != null) {
					int isSuccessful = 0;
					// This call also refreshes extraParam, which the callbacks below pass on.
					if (parseResponseStatus(result)) {
						if (responseStatus == 1) {
							SurveyManager2.listener.jaldevelUploadComplete(reward, rewardCurrency, responseCode, Boolean.parseBoolean(rewardEnabled), extraParam);
						}
						isSuccessful = 1;
					} else {
						SurveyManager2.listener.jaldevelUploadFailed(extraParam);
						isSuccessful = 0;
					}

					if (responseStatus == 0) {
						SurveyManager2.listener.jaldevelUserDisqualified(reward, rewardCurrency, responseCode, Boolean.parseBoolean(rewardEnabled), extraParam);
					} else if (responseStatus == 2) {
						SurveyManager2.listener.jaldevelSurveyClosed(extraParam);
					}

					prepareResponseJSON(reward, rewardCurrency, Boolean.parseBoolean(rewardEnabled), extraParam, responseStatus, responseCode, isSuccessful);

					// pendingResponses must have been created by onCreate before this point.
					if (closeAction == 1 && SurveyManager2.listener != null) {
						SurveyManager2.listener.jaldevelClosed(pendingResponses.toString());
					}
				}
			}
		};
		params.put("q", encryptedData);
		postRequestTask.params = params;
		postRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ApiConfig.endpoint);
	}

	/**
	 * Inject javascript to WebView
	 */
	public static void initWebView() {
		// Enable Javascript
		WebSettings webSettings = webView.getSettings();
		// Must be called after webView and jsBridge are assigned.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setScrollbarFadingEnabled(false);
		//add Interface to catch the question result//
		webView.addJavascriptInterface(jsBridge, "Android");
		webView.clearHistory();
		webView.clearFormData();
		// Passing true also deletes the cached files on disk.
		webView.clearCache(true);
		// With surveyId 0, any request to a host other than ApiConfig.host, or with an unparseable
		// URL, removes the "Android" interface. shouldInterceptRequest runs off the main thread,
		// so the removal is posted to the main looper. In every case the method returns null or
		// the default response, so the request itself still loads.
		if (SurveyManager2.surveyId == 0) {
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
					WebResourceResponse response = null;
					try {
						URI uri = new URI(url);
						// getHost returns null for URLs such as data: URLs; equals then gives
						// false and the interface is removed.
						if (ApiConfig.host.equals(uri.getHost())) {
							response = super.shouldInterceptRequest(view, url);
						} else {
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								public void run() {

									webView.removeJavascriptInterface("Android");

								}
							});
						}

					} catch (URISyntaxException e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								webView.removeJavascriptInterface("Android");

							}
						});
					}

					return response;
				}
			});
		}
	}

	/**
	 * Prepare the JSON of the survey response and store in array
	 */
	public static void prepareResponseJSON(int reward, String rewardCurrencyType, boolean isRewardEnabled, String extraParam, int responseStatus, String responseCode, int isUploadSuccessful) {
		// Exceptions are swallowed, so a failure, such as pendingResponses still being null before
		// onCreate, leaves nothing recorded.
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("reward", reward);
			jsonObject.put("rewardCurrency", rewardCurrencyType);
			jsonObject.put("isRewardEnabledOnThisSurvey", isRewardEnabled);
			jsonObject.put("extraParam", extraParam);
			jsonObject.put("responseStatus", responseStatus);
			jsonObject.put("responseCode", responseCode);
			jsonObject.put("isUploaded", isUploadSuccessful);
			pendingResponses.put(jsonObject);
		} catch (Exception e) {
		}
	}

	/**
	 * user choice between taking a photo with the camera and picking an image from the gallery
	 */
	public void choseOption(String choice, String imageId) {
		imageName = imageId;
		// choice is matched case-insensitively; any other value only records imageName.
		if (choice.equalsIgnoreCase("Camera")) {
			requestCameraPermission();
		} else if (choice.equalsIgnoreCase("Gallery")) {
			if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					Toast.makeText(appContext, "Permission to use External storage", Toast.LENGTH_SHORT).show();
				}

				// Request the permission
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 122);
			} else {

				pickFromGallery();
			}
		}
	}

	/**
	 * convert the bitmap into a JPEG byte array
	 *
	 * @return byte array, or null when the bitmap is null
	 */
	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		byte[] imageBytes = null;
		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
			imageBytes = stream.toByteArray();
		}
		return imageBytes;
	}

	/**
	 * get the scaled bitmap to reduce the memory allocation
	 *
	 * @return Bitmap
	 */
	public Bitmap getScaledImage(Uri uri, Context context) {
		Bitmap scaledBitmap = null;
		try {
			// Target area in pixels. For a 3000×2000 image (6,000,000 pixels), the loop stops at
			// scale 3 (666,667 pixels) and steps back to 2, so the image decodes at 1500×1000.
			// Then y = sqrt(900000 / 1.5) ≈ 774.6 and x ≈ 1161.9, giving a 1161×774 bitmap.
			int maxArea = 900000;
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// This first decode reads only the dimensions into options; no bitmap is allocated.
			BitmapFactory.decodeStream(inputStream, null, options);

			if (inputStream != null) {
				inputStream.close();
			}
			int scale = 1;
			while ((options.outWidth * options.outHeight * (1 / Math.pow(scale, 2))) > maxArea) {
				scale++;
			}

			inputStream = context.getContentResolver().openInputStream(uri);
			// An image already at or under the target leaves scale at 1 and is decoded at full
			// size.
			if (scale > 1) {
				// Stepping back one keeps the sampled decode larger than the target, so the final
				// resize shrinks the image instead of enlarging it.
				scale--;
				// scale to max possible inSampleSize that still yields an image
				// larger than target
				options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				scaledBitmap = BitmapFactory.decodeStream(inputStream, null, options);

				// resize to desired dimensions
				int height = scaledBitmap.getHeight();
				int width = scaledBitmap.getWidth();
				double y = Math.sqrt(maxArea / (((double) width) / height));
				double x = (y / height) * width;

				Bitmap scaledBitmap2 = Bitmap.createScaledBitmap(scaledBitmap, (int) x, (int) y, true);
				scaledBitmap.recycle();
				scaledBitmap = scaledBitmap2;
			} else {
				scaledBitmap = BitmapFactory.decodeStream(inputStream);
			}

			if (inputStream != null) {
				inputStream.close();
			}
		} catch (IOException e) {
			// Any IOException, including a missing file, gives null; saveImageToQuestion treats
			// null as nothing to save.
			return null;
		}
		return scaledBitmap;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result other than OK, including a cancelled camera, shows the toast; an OK gallery
		// result without data is ignored silently.
		if (resultCode == RESULT_OK) {
			if (requestCode == galleryRequestCode && intent != null && intent.getData() != null) {
				imageUri = intent.getData();
				selectedImage = getScaledImage(imageUri, appContext);
				saveImageToQuestion();
			} else if (requestCode == cameraRequestCode) {
				// Reads the file the camera wrote to the imageUri set in launchCamera.
				selectedImage = getScaledImage(imageUri, appContext);
				saveImageToQuestion();
			}
		} else {
			Toast.makeText(appContext, "Cancel Pick image", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity; the page's endSurvey script decides what happens
		// next.
		runOnUiThread(new Runnable() {
			public void run() {
				webView.loadUrl("javascript:endSurvey()");
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// webView must exist before onCreate, and it is detached from any earlier parent because a
		// view can have only one parent.
		ViewGroup parent = (ViewGroup) webView.getParent();
		if (parent != null) {
			parent.removeView(webView);
		}
		setContentView(webView);
		activity = this;
		pendingResponses = new JSONArray();
		appContext = this;
		final View decorView = getWindow().getDecorView();
		// Compares each visible-frame height with the previous one. A drop of more than 150 px
		// counts as the keyboard opening, and the page gets its height in dp: 2000 to 1200 px at
		// density 2.5 gives 800 / 2.5 = 320. A rise of more than 150 px clears it. The first
		// layout only records the height.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			private int lastHeight;
			private final Rect visibleFrame = new Rect();

			@Override
			public void onGlobalLayout() {
				decorView.getWindowVisibleDisplayFrame(visibleFrame);
				int newHeight = visibleFrame.height();
				if (lastHeight != 0) {
					if (lastHeight > newHeight + 150) {
						// This 150 is used if reading the display density fails.
						int keyboardHeightInDp = 150;
						try {
							float density = getResources().getDisplayMetrics().density;
							int keyboardHeight = (lastHeight - newHeight);
							float floatKhDp = keyboardHeight / density;
							keyboardHeightInDp = (int) floatKhDp;
						} catch (Exception e) {
						}

						webView.loadUrl("javascript:setKeyboardHeight('" + keyboardHeightInDp + "')");
					} else if (lastHeight + 150 < newHeight) {
						webView.loadUrl("javascript:removeKeyboardHeight()");
					}
				}
				lastHeight = newHeight;
			}
		});

		try {
			if(SurveyManager2.surveyId == 0) {
				webView.loadUrl("javascript:startSurvey()");
			} else {
				String baseUrl = "file://" + SurveyManager2.locationDir + "/";
				webView.loadUrl("javascript:startSurvey('" + baseUrl + "')");
			}
			if (SurveyManager2.listener != null) {
				SurveyManager2.listener.jaldevelSurveyDisplayed(SurveyManager2.extra);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SurveyManager2.surveyActive = false;
		// Resets the shared survey state; both WebViews are then detached, destroyed and nulled,
		// so later static calls must not assume they exist.
		SurveyManager2.storeSetting("Default", "false");
		SurveyManager2.clearSurvey();
		if (webView != null) {
			ViewGroup parent = (ViewGroup) webView.getParent();
			if (parent != null) {
				parent.removeView(webView);
			}
			webView.destroy();
			webView = null;
		}
		if(SurveyManager2.myWebView != null) {
			ViewGroup parent = (ViewGroup) SurveyManager2.myWebView.getParent();
			if (parent != null) {
				parent.removeView(SurveyManager2.myWebView);
			}
			SurveyManager2.myWebView.destroy();
			SurveyManager2.myWebView = null;
		}

		if (jsBridge != null) {
			jsBridge = null;
		}
		ActivityHolder.clearActivity();
		activity = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Code 123 accepts any non-empty result, while codes 100 and 122 require exactly one.
		// After 100 or 123, requestCameraPermission runs again, so the next missing permission is
		// asked for or the camera opens.
		if (requestCode == 123) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(appContext, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
				requestCameraPermission();
			} else {
				Toast.makeText(appContext, "Oops you just denied the permission", Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == 100) {
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//show some message
				Toast.makeText(appContext, "Permission granted now you can use Camera", Toast.LENGTH_LONG).show();
				requestCameraPermission();
			} else {
				//show some message
				Toast.makeText(appContext, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 122) {

			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(appContext, "Permission granted now you can read the storage", Toast.LENGTH_LONG).show();
				pickFromGallery();
			} else {
				Toast.makeText(appContext, "Oops you just denied the permission", Toast.LENGTH_SHORT).show();
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
