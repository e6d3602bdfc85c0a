/*
 * Plays a full-screen landscape video ad described by intent extras, then shows an end card with
 * campaign details and asks a server to grant a reward. onCreate runs initialize,
 * readIntentExtras, setupLayout, loadVideo and the impression ping in that order, because each
 * later step reads fields the earlier ones set. Media player callbacks drive the rest: onPrepared
 * starts playback and the countdown, and onCompletion shows the overlay and calls requestReward
 * unless rewardGranted is already set. The HTTP reply comes back through onResponse to
 * handleRewardResponse. The flags videoEnded and controlsVisible are shared by the tap handler,
 * the hide timer and the buttons, and decide whether the overlay stays up.
 */
package com.igaworks.displayad.part.onespot.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.igaworks.displayad.R;
import com.igaworks.displayad.common.ActivityStack;
import com.igaworks.displayad.common.tracking.TrackingEvent;
import com.igaworks.displayad.common.util.DebugLog;
import com.igaworks.displayad.common.util.LayoutScaler;
import com.igaworks.displayad.common.util.StringUtils;
import com.igaworks.displayad.part.onespot.video.network.AdConfig;
import com.igaworks.displayad.part.onespot.video.network.AdLogger;
import com.igaworks.displayad.part.onespot.video.network.ApiResponse;
import com.igaworks.displayad.part.onespot.video.network.DialogFactory;
import com.igaworks.displayad.part.onespot.video.network.EventTracker;
import com.igaworks.displayad.part.onespot.video.network.HttpRequester;
import com.igaworks.displayad.part.onespot.video.network.ImageLoadCallback;
import com.igaworks.displayad.part.onespot.video.network.ImageLoader;
import com.igaworks.displayad.part.onespot.video.network.ResponseCallback;
import com.igaworks.displayad.part.onespot.video.network.RewardCardLayout;
import com.igaworks.displayad.part.onespot.video.network.RewardUrlSigner;
import com.igaworks.displayad.part.onespot.video.network.VideoPlayerView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ApVideoAdActivity extends Activity implements ResponseCallback {

	private final String logTag = "ApVideoAdActivity";

	private Context context;
	/**
	 * Set when the video first reaches its end. It lets the back key close the activity and limits
	 * onVideoCompleted to one call per activity.
	 */
	private boolean completed;
	/**
	 * True once the server reply counts as a reward outcome, or from the start when no placement
	 * id was given. While it is true, completion skips requestReward.
	 */
	private boolean rewardGranted;
	/**
	 * Read only in onPrepared; when true, the prepared video is not started there.
	 */
	private boolean videoAdInfoMode;
	/**
	 * Set when the video URL extra is null or empty. loadVideo then loads nothing, and onResume
	 * shows a dialog whose button finishes the activity.
	 */
	private boolean missingVideoUrl;
	private boolean missingPlacementId;

	private int adType;
	/**
	 * Duration in milliseconds, read in onPrepared; the countdown subtracts the current position
	 * from it.
	 */
	private int videoDuration;
	/**
	 * Playback position in milliseconds, stored in onPause and sought back to in onResume.
	 */
	private int savedPosition;
	/**
	 * Orientation requested before this activity forces landscape; onDestroy puts it back.
	 */
	private int originalOrientation;
	/**
	 * These final fields have constant initializers, which lets them serve as case labels in
	 * buttonClickListener to tell the three buttons apart.
	 */
	private final int replayTag = 1;
	private final int landingTag = 2;
	private final int closeTag = 3;

	private String videoUrl = "";
	private String conversionKey = "";
	private String placementId = "";
	private String rewardApiUrl = "";
	private String impressionUrl = "";
	private String campaignName = "";
	private String campaignDescription = "";
	private String iconImageUrl = "";
	private String redirectUrl = "";
	private String landscapeImageUrl = "";
	private String clickAction = "";
	private String numberOfDownloads = "";

	/**
	 * Ratios from LayoutScaler applied to design sizes. For example, with scaleY 1.5 a font size
	 * of 24 becomes 36 px.
	 */
	private double scaleX;
	private double scaleY;
	private double averageRating = 0;
	
	private FrameLayout rootLayout;
	private FrameLayout overlayLayout;
	private VideoView videoView;
	private RewardCardLayout rewardCard;
	private ImageView closeButton;
	private ImageView replayButton;
	private ImageView backgroundImage;
	private TextView titleText;
	private TextView actionText;
	private TextView descriptionText;
	private TextView downloadCountText;
	private TextView countdownText;
	private ImageView cornerLogo;
	private ImageView iconImage;
	private ImageView logoImage;
	private ImageView downloadIcon;
	private LinearLayout ctaContainer;
	private RatingBar ratingBar;

	private Runnable countdownRunnable;
	private HttpRequester apiClient;
	private DialogFactory.ProgressDialog progressDialog;
	private DialogFactory.ConfirmDialog confirmDialog;
	private GradientDrawable ctaBackground;
	private GradientDrawable labelBackground;
	/**
	 * True when no hide runnable is pending. showOverlay reads it to decide whether a queued one
	 * must be removed first.
	 */
	private boolean hideTimerIdle = true;
	private EventTracker eventTracker;
	private AdConfig config;
	/**
	 * When true, onDestroy releases the event tracker.
	 */
	private boolean fromVideoApi = false;

	/**
	 * When true, redirectUrl is opened in a browser after a successful reward reply, or on
	 * completion if the reward was already granted.
	 */
	private boolean autoRedirect = false;
	/**
	 * Set in onPause so that onResume restores the saved position and restarts playback.
	 */
	private boolean wasPaused = false;

	/**
	 * Whether the overlay is meant to be on screen. videoEnded stays true from completion until
	 * replay or resume.
	 */
	private boolean controlsVisible = false;
	private boolean videoEnded = false;

	private String rewardName = "";

	/**
	 * Bound to the main looper, so the hide runnable changes views on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	// Hides the overlay after the timeout unless the video has ended
	private Runnable hideOverlayRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Marks the timer as spent first, so the next showOverlay posts a fresh runnable
				// without removing one.
				hideTimerIdle = true;

				// After the video ends, the overlay is kept or brought back instead of hidden, so
				// the replay and close buttons stay reachable.
				if (videoEnded) {
					controlsVisible = true;

					if (overlayLayout.isShown()) {
						return;
					}

					overlayLayout.setVisibility(View.VISIBLE);
				} else if (controlsVisible) {
					overlayLayout.setVisibility(View.GONE);

					controlsVisible = false;
				}
			} catch (Exception e) {
				DebugLog.logException(Thread.currentThread(), e);
			}
		}
	};

	OnClickListener buttonClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each view registered with this listener gets an Integer tag during setup, and the
			// cast and unboxing here depend on it.
			int tag = (Integer) v.getTag();
			switch (tag) {
			case replayTag:
				eventTracker.trackEvent("click_replay_btn", "");

				resumePlayback();
				break;
			case landingTag:
				eventTracker.trackEvent("click_landing_btn", "");

				openLandingInBrowser(redirectUrl);
				break;
			case closeTag:
				eventTracker.trackEvent("click_close_btn", "");

				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the three layers a RatingBar looks up: background, secondary progress and progress.
	 * Layer 0 is the plain shape. Layers 1 and 2 are wrapped in ClipDrawables cut horizontally
	 * from the left, so the bar's level reveals only part of them. The shader repeats each bitmap
	 * across the width to draw a row of stars and clamps it vertically. The array must hold at
	 * least three bitmaps.
	 */
	private Drawable createRatingProgressDrawable(Bitmap[] bitmaps) {
		int[] stateIds = new int[] {
			android.R.id.background,
			android.R.id.secondaryProgress,
			android.R.id.progress
		};
		// Eight radii give an x and a y value for each of the four corners, all 5 px.
		float[] roundness = new float[] { 5f, 5f, 5f, 5f, 5f, 5f, 5f, 5f };
		Drawable[] layers = new Drawable[3];

		for (int i = 0; i < 3; i++) {
			ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(roundness, null, null));

			BitmapShader shader = new BitmapShader(bitmaps[i], Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
			shape.getPaint().setShader(shader);

			ClipDrawable clip = new ClipDrawable(shape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			// The ClipDrawable is built on every pass, but for layer 0 only the unclipped shape is
			// kept.
			layers[i] = (i == 0) ? shape : clip;
		}

		LayerDrawable layered = new LayerDrawable(layers);
		for (int j = 0; j < 3; j++) {
			// Layer index j gets the id at stateIds[j], pairing each layer with the id RatingBar
			// searches for.
			layered.setId(j, stateIds[j]);
		}

		return layered;
	}

	/**
	 * Must run before readIntentExtras and the layout setup, which use config, eventTracker, the
	 * two drawables and the scale ratios set here.
	 */
	private void initialize() {
		config = AdConfig.getInstance(context);
		config.load();

		completed = false;
		missingVideoUrl = false;
		eventTracker = EventTracker.getInstance(context);

		// Transparent fill with a 2 px white border and corner radius 8, drawn behind the
		// call-to-action container as an outline.
		ctaBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0x00000000,
						0x00000000 });
		ctaBackground.setShape(GradientDrawable.RECTANGLE);
		ctaBackground.setCornerRadius(8);
		ctaBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		ctaBackground.setStroke(2, Color.parseColor("#ffffffff"));

		// Oval filled with black at alpha 0x66 (about 40%) and a 3 px white border, drawn behind
		// the countdown digits.
		labelBackground = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						0x66000000,
						0x66000000 });
		labelBackground.setShape(GradientDrawable.OVAL);
		labelBackground.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		labelBackground.setStroke(3, Color.parseColor("#ffffffff"));

		LayoutScaler.initScale(this);
		scaleX = LayoutScaler.getWidthRatio();
		scaleY = LayoutScaler.getHeightRatio();

		// The staging flag only picks the base host; the path appended to it is the same either
		// way.
		if (EventTracker.useStaging) {
			rewardApiUrl = AdConfig.rewardStagingServerUrl + "/ap/v3/cmm/conversion/conversionservice.svc/CompleteRewardVideo?";
		} else {
			rewardApiUrl = AdConfig.rewardServerUrl + "/ap/v3/cmm/conversion/conversionservice.svc/CompleteRewardVideo?";
		}
	}

	/**
	 * Does nothing, not even restart the timer, if the overlay is already on screen. Otherwise it
	 * shows the overlay and schedules the hide runnable after timeoutSeconds; for example, 3 gives
	 * 3000 ms.
	 */
	private void showOverlay(int timeoutSeconds) {
		try {
			if (overlayLayout.isShown()) {
				return;
			}

			overlayLayout.setVisibility(View.VISIBLE);
			controlsVisible = true;

			if (hideTimerIdle) {
				mainHandler.postDelayed(hideOverlayRunnable, timeoutSeconds * 1000);
			} else {
				// A pending hide is removed before posting, so only one hide runnable is ever
				// queued from here.
				mainHandler.removeCallbacks(hideOverlayRunnable);
				mainHandler.postDelayed(hideOverlayRunnable, timeoutSeconds * 1000);
			}

			hideTimerIdle = false;
		} catch (Exception e) {
			DebugLog.logException(Thread.currentThread(), e);
		}
	}

	private void sendImpression(final Context context, final String impressionUrl) {
		// Sends no tracking ping unless StringUtils reports the URL as non-empty.
		if (!StringUtils.isNotEmpty(impressionUrl)) {
			return;
		}

		ActivityStack.getInstance().getTrackingManager().sendTracking(context, TrackingEvent.Kind.IMPRESSION, impressionUrl);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onBackPressed() {
		// Back is ignored until the video has completed once, so playback cannot be skipped with
		// the back key.
		if (completed) {
			finish();
		}
	}

	@Override
	public void onResponse(int apiId, ApiResponse response) {
		// 16 identifies the reward completion request
		if (apiId == 16) {
			handleRewardResponse(response);
		}
	}

	private void setScaledText(TextView textView, String text, int fontSize, int color) {
		textView.setText(text);
		// Sizes are in pixels, scaled by the height ratio and truncated to int; for example, 32
		// with scaleY 0.75 gives 24 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (fontSize * scaleY));
		textView.setTextColor(color);
	}

	/**
	 * Always dismisses the progress dialog first. The JSON must contain Result, ResultCode and
	 * ResultMsg; a missing key throws JSONException and leads to the retry dialog. Result true
	 * shows the reward toast and may redirect. Otherwise code 2000 shows the generic reward toast
	 * and may redirect, 999 or 1000 show the server message without redirecting, and any other
	 * code leads to retry. Each non-retry branch sets rewardGranted, so a replay will not request
	 * again.
	 */
	private void handleRewardResponse(ApiResponse response) {
		dismissProgress();

		// For a null response the second clause is true, so getResponseData is never reached on null.
		if ((response != null && response.isFailed()) || response == null || response.getResponseData().length() <= 0) {
			showRetryDialog();
		} else {
			try {
				AdLogger.log(context, logTag, "return string = " + response.getResponseData(), Log.DEBUG);

				JSONObject json = new JSONObject(response.getResponseData());
				boolean isSuccess = json.getBoolean("Result");
				int code = json.getInt("ResultCode");
				String message = json.getString("ResultMsg");

				if (isSuccess) {
					rewardGranted = true;

					if (rewardName != null && rewardName.length() > 0) {
						// rewardName is passed as the only argument to String.format over
						// config.rewardFormat. The toast is skipped when the name is null or
						// empty.
						String toastMessage = String.format(config.rewardFormat, rewardName);
						Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
					}

					if (autoRedirect) {
						openLandingInBrowser(redirectUrl);
					}
				} else if (code == 2000) {
					rewardGranted = true;

					try {
						Toast.makeText(context, config.rewardToast, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
					}

					if (autoRedirect) {
						openLandingInBrowser(redirectUrl);
					}
				} else if (code == 999 || code == 1000) {
					rewardGranted = true;

					showAlert(config.alertTitle, message);
				} else {
					showRetryDialog();
				}
			} catch (JSONException e) {
				showRetryDialog();

				e.printStackTrace();
			}
		}
	}

	/**
	 * Non-cancelable dialog whose button closes it and finishes the activity; playback errors end
	 * up here.
	 */
	private void showErrorDialog(String message) {
		try {
			dismissAlert();

			String title = config.dialogTitle;
			String buttonText = config.buttonLabel;

			confirmDialog = new DialogFactory.ConfirmDialog(context, DialogFactory.createTheme(context),
					title, message, 0.7f, buttonText, new OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissAlert();

							finish();
						}
					}, true, null);

			confirmDialog.setCancelable(false);
			confirmDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Same dialog shape as showErrorDialog, but the button only closes the dialog and the activity
	 * stays open.
	 */
	private void showAlert(String title, String message) {
		try {
			dismissAlert();

			String buttonText = config.buttonLabel;

			confirmDialog = new DialogFactory.ConfirmDialog(context, DialogFactory.createTheme(context),
					title, message, 0.7f, buttonText, new OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissAlert();
						}
					}, true, null);

			confirmDialog.setCancelable(false);
			confirmDialog.show();
		} catch (Exception e) {
		}
	}

	private void readIntentExtras() {
		Intent intent = getIntent();

		// A missing string extra yields null and replaces the "" default. Later code checks for
		// null at each place that needs it.
		conversionKey = intent.getStringExtra("cKey");
		placementId = intent.getStringExtra("ptid");
		averageRating = intent.getDoubleExtra("averageRating", 0);
		landscapeImageUrl = intent.getStringExtra("landscapeImageURL");
		clickAction = intent.getStringExtra("clickAction");
		campaignDescription = intent.getStringExtra("campaignDescription");
		iconImageUrl = intent.getStringExtra("iconImageURL");
		campaignName = intent.getStringExtra("campaignName");
		numberOfDownloads = intent.getStringExtra("numberOfDownloads");
		redirectUrl = intent.getStringExtra("redirectURL");
		videoUrl = intent.getStringExtra("videoURL");
		// adType defaults to 1 when the extra is absent, which selects the download variant of the
		// end card.
		adType = intent.getIntExtra("ADType", 1);
		autoRedirect = intent.getBooleanExtra("AutoRedirect", false);
		fromVideoApi = intent.getBooleanExtra("fromVideoAPI", false);
		rewardName = intent.getStringExtra("rewardName");
		impressionUrl = intent.getStringExtra("impressionURL");

		missingPlacementId = false;
		if (videoUrl == null || videoUrl.length() < 1) {
			missingVideoUrl = true;
		} else {
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					&& videoUrl.contains("https://")) {
				videoUrl = videoUrl.replace("https://", "http://");
			}
		}

		// With no placement id, requestReward has neither authkey nor signing key, so the reward
		// is marked granted and completion never asks the server.
		if (placementId == null || placementId.length() < 1) {
			rewardGranted = true;
			missingPlacementId = true;
		}

		// One requester is created and kept for every later reward request, including retries.
		if (apiClient == null) {
			apiClient = new HttpRequester(context);
		}
	}

	/**
	 * Opens the URL in whatever app handles ACTION_VIEW. Any exception, such as no app to handle
	 * the URI, is swallowed silently.
	 */
	private void openLandingInBrowser(String landingUrl) {
		try {
			AdLogger.log(context, logTag, "landingByBrowser url = " + landingUrl, Log.DEBUG);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			context.startActivity(intent);
		} catch (Exception e) {
		}
	}

	/**
	 * Asks the PackageManager whether this package holds the permission; any exception counts as
	 * not granted.
	 */
	private boolean hasPermission(Context context, String permission) {
		boolean hasPermission = false;

		try {
			if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				hasPermission = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hasPermission;
	}

	/**
	 * Id 16 makes onResponse route the reply to handleRewardResponse. The placement id serves as
	 * both authkey and signing key. If signing or sending throws, the error is only printed and no
	 * retry dialog appears.
	 */
	private void requestReward() {
		String authKey = placementId;
		String conversionKey = this.conversionKey;

		try {
			String sign = RewardUrlSigner.sign(conversionKey, authKey);

			String networkName = RewardUrlSigner.getNetworkName(context);

			// For example, placement "P1", sign "S" and network "wifi" produce
			// "authkey=P1&sign=S&network=wifi"; the values are inserted as they are, without URL
			// encoding.
			String params = String.format("authkey=%s&sign=%s&network=%s", placementId, sign, networkName);

			apiClient.request(16, rewardApiUrl, params, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * setupVideoView must run before setupOverlay so the overlay is added later and sits above the
	 * video. The cancelable progress dialog stays up until onPrepared, onError or completion
	 * handling dismisses it.
	 */
	private void setupLayout() {
		rootLayout = new FrameLayout(context);
		android.widget.FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootParams.gravity = Gravity.TOP;
		rootLayout.setLayoutParams(rootParams);

		boolean sensorLandscape = ActivityStack.getInstance().isSensorLandscape();

		setRequestedOrientation(sensorLandscape
				? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		setContentView(rootLayout);
		setupVideoView();
		setupOverlay();
		showProgress(true);
	}

	/**
	 * Deprecation is suppressed for setBackgroundDrawable on the countdown label.
	 */
	@SuppressWarnings("deprecation")
	private void setupVideoView() {
		videoView = new VideoPlayerView(context, null);
		android.widget.FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		videoView.setLayoutParams(videoParams);
		rootLayout.setBackgroundResource(android.R.color.transparent);
		rootLayout.addView(videoView);

		countdownText = new TextView(context);
		countdownText.setTextColor(Color.WHITE);
		countdownText.setGravity(Gravity.CENTER);
		countdownText.setBackgroundDrawable(labelBackground);
		countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (24 * scaleY));
		// The countdown stays invisible until the countdown runnable sees the playback position
		// move past zero.
		countdownText.setVisibility(View.INVISIBLE);
		cornerLogo = new ImageView(context);
		cornerLogo.setImageResource(R.mipmap.logo_adpopcorn_video);

		rootLayout.addView(countdownText);
		rootLayout.addView(cornerLogo);
		layoutCountdownAndLogo();

		videoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				try {
					AdLogger.log(context, logTag, "onPrepared : videoAdInfoMode : " + videoAdInfoMode, Log.DEBUG);

					dismissProgress();

					// In info mode the player is prepared but not started; the progress dialog
					// still goes away and start_video is still tracked.
					if (!videoAdInfoMode) {
						// The duration is read only after prepare, because it is not known before.
						videoDuration = videoView.getDuration();
						videoView.start();
						startCountdown();

						videoEnded = false;
						controlsVisible = false;
						overlayLayout.setVisibility(View.GONE);
					}

					eventTracker.trackEvent("start_video", "");
				} catch (Exception e) {
				}
			}
		});

		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					AdLogger.log(context, logTag, "onCompletion", Log.DEBUG);

					dismissAlert();

					if (!completed) {
						// Replays reach this point with completed already true, so the listener
						// hears about the first completion only.
						ActivityStack.getInstance().getVideoAdListener().onVideoCompleted();
					}

					completed = true;
					videoEnded = true;

					// videoEnded was just set, so this block always runs. The buttons are made
					// visible even when showOverlay returns early because the overlay is already
					// shown.
					if (videoEnded) {
						controlsVisible = true;
						showOverlay(3);

						if (replayButton != null && !replayButton.isShown()) {
							replayButton.setVisibility(View.VISIBLE);
						}

						if (closeButton != null && !closeButton.isShown()) {
							closeButton.setVisibility(View.VISIBLE);
						}
					}

					if (rewardGranted) {
						AdLogger.log(context, logTag, "Free Ad or already participated", Log.DEBUG);

						if (autoRedirect) {
							openLandingInBrowser(redirectUrl);
						}
					} else {
						requestReward();
					}

					eventTracker.trackEvent("complete_video", "");
				} catch (Exception e) {
					// If completion handling throws, the only recovery is dismissing the progress
					// dialog.
					dismissProgress();
				}
			}
		});

		// Returning true marks the error as handled. The media player then does not go on to call
		// the completion listener, and VideoView shows no dialog of its own, so showErrorDialog is
		// the only error UI.
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				AdLogger.log(context, logTag, "onError : what : " + what + ", extra : " + extra, Log.DEBUG);

				dismissProgress();
				countdownText.setVisibility(View.GONE);
				eventTracker.trackEvent("error_video", "");

				String errorMessage = config.defaultErrorMessage;

				// Pick the message from the media error's extra code
				if (extra != MediaPlayer.MEDIA_ERROR_IO) {
					// MEDIA_ERROR_MALFORMED falls back to the default message, as does any unlisted code.
					if (extra != MediaPlayer.MEDIA_ERROR_MALFORMED) {
						if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
							errorMessage = config.timeoutErrorMessage;
						} else if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
							errorMessage = config.fileErrorMessage;
						} else {
							errorMessage = config.defaultErrorMessage;
						}
					} else {
						errorMessage = config.defaultErrorMessage;
					}
				} else {
					errorMessage = config.networkErrorMessage;
				}

				showErrorDialog(errorMessage);

				return true;
			}
		});

		// There are three cases. After the end, a tap marks the controls visible and shows the
		// overlay if it is not already shown. During playback with controls visible, a tap hides
		// the overlay, and the hide runnable still queued then finds controlsVisible false and
		// does nothing. During playback with controls hidden, a tap shows the overlay for 3
		// seconds.
		rootLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (videoEnded) {
					if (!controlsVisible) {
						controlsVisible = true;
					}

					if (overlayLayout.isShown()) {
						return;
					}
				} else if (controlsVisible) {
					controlsVisible = false;

					if (!overlayLayout.isShown()) {
						return;
					}

					overlayLayout.setVisibility(View.GONE);

					return;
				} else {
					controlsVisible = true;

					if (overlayLayout.isShown()) {
						return;
					}
				}

				showOverlay(3);
			}
		});
	}

	/**
	 * The countdown is a square 44 design units wide, scaled by scaleX in both dimensions, at the
	 * bottom left. The logo is 127 by 44 at the bottom right. For example, scaleX 2 gives an 88 px
	 * square with a 30 px left margin. The countdown reapplies these parameters on each visible
	 * tick.
	 */
	private void layoutCountdownAndLogo() {
		FrameLayout.LayoutParams countdownParams = new FrameLayout.LayoutParams(
				(int) (44 * scaleX), (int) (44 * scaleX));
		countdownParams.leftMargin = (int) (15 * scaleX);
		countdownParams.bottomMargin = (int) (10 * scaleY);
		countdownParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
		countdownText.setLayoutParams(countdownParams);

		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
				(int) (127 * scaleX), (int) (44 * scaleY));
		logoParams.rightMargin = (int) (15 * scaleX);
		logoParams.bottomMargin = (int) (10 * scaleY);
		logoParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		cornerLogo.setLayoutParams(logoParams);
	}

	/**
	 * Children are added in the order background, top bar, then card, so each later one draws
	 * above the earlier ones. bringToFront lifts the whole overlay above the video, countdown and
	 * logo, and the overlay starts hidden.
	 */
	private void setupOverlay() {
		overlayLayout = new FrameLayout(context);
		android.widget.FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		overlayLayout.setLayoutParams(overlayParams);
		rootLayout.addView(overlayLayout);
		setupBackgroundImage();
		setupReplayAndCloseButtons();
		setupRewardCard();
		overlayLayout.bringToFront();
		overlayLayout.setVisibility(View.GONE);
		controlsVisible = false;
	}

	private void setupBackgroundImage() {
		backgroundImage = new ImageView(context);
		LayoutParams bgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		backgroundImage.setLayoutParams(bgParams);
		// FIT_START aligns the loaded image to the top left over a black fill. Without a URL, only
		// the black fill shows.
		backgroundImage.setScaleType(ScaleType.FIT_START);
		backgroundImage.setBackgroundColor(Color.BLACK);

		if (landscapeImageUrl != null && landscapeImageUrl.length() > 0) {
			ImageLoader.load(landscapeImageUrl, backgroundImage, 0, 0,
					new ImageLoadCallback() {
						@Override
						public void onImageLoaded(Bitmap bitmap) {
							backgroundImage.setImageBitmap(bitmap);
						}
					});
		}

		overlayLayout.addView(backgroundImage);
	}

	/**
	 * Replay sits on the left and close on the right, with a spacer of width 0 and weight 1 taking
	 * all the width between them. Both buttons stay hidden until completion makes them visible.
	 * Their sizes use scaleX in both dimensions to stay square.
	 */
	private void setupReplayAndCloseButtons() {
		LinearLayout topBar = new LinearLayout(context);
		LinearLayout.LayoutParams topBarParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		topBar.setPadding((int) (10 * scaleX), (int) (10 * scaleY), (int) (10 * scaleX), (int) (10 * scaleY));
		topBar.setLayoutParams(topBarParams);
		topBar.setOrientation(LinearLayout.HORIZONTAL);

		replayButton = new ImageView(context);
		LinearLayout.LayoutParams replayParams = new LinearLayout.LayoutParams((int) (44 * scaleX), (int) (44 * scaleX));
		replayParams.gravity = Gravity.CENTER_VERTICAL;
		replayButton.setLayoutParams(replayParams);
		replayButton.setImageResource(R.mipmap.ic_replay);
		replayButton.setOnClickListener(buttonClickListener);
		replayButton.setTag(replayTag);
		replayButton.setVisibility(View.GONE);

		TextView spacer = new TextView(context);
		spacer.setLayoutParams(new LinearLayout.LayoutParams(
				0, (int) (44 * scaleY), 1.0f));

		closeButton = new ImageView(context);
		LinearLayout.LayoutParams closeButtonParams = new LinearLayout.LayoutParams((int) (44 * scaleX), (int) (44 * scaleX));
		closeButtonParams.gravity = Gravity.CENTER_VERTICAL;
		closeButton.setLayoutParams(closeButtonParams);
		closeButton.setImageResource(R.mipmap.ic_close_video);
		closeButton.setOnClickListener(buttonClickListener);
		closeButton.setTag(closeTag);
		closeButton.setVisibility(View.GONE);

		topBar.addView(replayButton);
		topBar.addView(spacer);
		topBar.addView(closeButton);

		overlayLayout.addView(topBar);
	}

	private void setupRewardCard() {
		rewardCard = new RewardCardLayout(context);
		rewardCard.setOrientation(LinearLayout.VERTICAL);
		rewardCard.setGravity(Gravity.BOTTOM);
		overlayLayout.addView(rewardCard);
		// Child views are looked up in the card by ids 1 to 9. Each cast needs the view under that
		// id to have the matching type.
		iconImage = (ImageView) rewardCard.findViewById(1);
		titleText = (TextView) rewardCard.findViewById(2);
		descriptionText = (TextView) rewardCard.findViewById(3);
		ratingBar = (RatingBar) rewardCard.findViewById(4);
		downloadCountText = (TextView) rewardCard.findViewById(5);
		ctaContainer = (LinearLayout) rewardCard.findViewById(6);
		downloadIcon = (ImageView) rewardCard.findViewById(7);
		actionText = (TextView) rewardCard.findViewById(8);
		logoImage = (ImageView) rewardCard.findViewById(9);
		setScaledText(titleText, campaignName, 32, Color.parseColor("#7ddb13"));
		// Newlines become <br> so that Html.fromHtml keeps them as line breaks; toString then
		// drops any styling. For example, "A\nB" becomes "A<br>B" and is shown as two lines.
		if (campaignDescription != null) {
			campaignDescription = campaignDescription.replaceAll("\n", "<br>");
		}

		String processedDescription = Html.fromHtml(campaignDescription == null ? "" : campaignDescription).toString();
		setScaledText(descriptionText, processedDescription, 24, Color.parseColor("#ffffff"));

		ImageLoader.load(iconImageUrl, iconImage, (int) (128 * scaleX), (int) (128 * scaleX), new ImageLoadCallback() {
					@Override
					public void onImageLoaded(Bitmap bitmap) {
						iconImage.setImageBitmap(bitmap);
					}
				});

		String language = Locale.getDefault().getLanguage();
		int iconResId = -1;
		// Type 1 sets the download label, the download icon and the download count. Type 2 sets
		// the "more" label and icon and hides the rating bar. Any other type leaves iconResId at
		// -1, so neither a label nor an icon is set here.
		if (adType == 1) {
			setScaledText(actionText, config.downloadActionText, 26, Color.parseColor("#ffffff"));

			iconResId = R.mipmap.ic_download;
			setScaledText(downloadCountText, numberOfDownloads, 24, Color.parseColor("#ffffff"));
			downloadCountText.setGravity(Gravity.CENTER_VERTICAL);
		} else if (adType == 2) {
			setScaledText(actionText, config.moreActionText, 26, Color.parseColor("#ffffff"));

			iconResId = R.mipmap.ic_more;
			ratingBar.setVisibility(View.GONE);
		}

		// For any locale whose language code contains "ja", the action text shrinks from 26 to 22
		// design units.
		if (language != null && language.contains("ja")) {
			actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (22 * scaleY));
		}

		// A non-empty clickAction extra overrides the label chosen above.
		if (clickAction != null && clickAction.length() > 0) {
			actionText.setText(clickAction);
		}

		if (iconResId != -1) {
			downloadIcon.setImageResource(iconResId);
		}

		ctaContainer.setBackgroundDrawable(ctaBackground);
		actionText.setOnClickListener(buttonClickListener);
		actionText.setTag(landingTag);
		logoImage.setImageResource(R.mipmap.logo_adpopcorn_video);

		setupRatingBar();
	}

	/**
	 * Both star images are scaled to 33 design units square. The background and secondary layers
	 * use the empty star and the progress layer uses the full star, so the rated part shows full
	 * stars. A missing resource or any exception hides the bar.
	 */
	private void setupRatingBar() {
		try {
			Bitmap star = BitmapFactory.decodeResource(getResources(),
					R.mipmap.img_star_full);
			Bitmap starEmpty = BitmapFactory.decodeResource(getResources(),
					R.mipmap.img_star_transparent);

			if (star != null && starEmpty != null) {
				int starSize = (int) (33 * scaleX);
				Bitmap starResized = Bitmap.createScaledBitmap(star, starSize,
						starSize, true);
				Bitmap starEmptyResized = Bitmap.createScaledBitmap(starEmpty,
						starSize, starSize, true);

				Bitmap[] bitmaps = new Bitmap[] {
						starEmptyResized,
						starEmptyResized,
						starResized
				};

				ratingBar.setProgressDrawable(createRatingProgressDrawable(bitmaps));
			} else {
				ratingBar.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			ratingBar.setVisibility(View.GONE);
		}

		// These settings apply even when the bar was hidden above. Step size 0.1 lets a rating
		// such as 3.7 show as 3.7 stars, and indicator mode stops the user from changing it.
		if (ratingBar != null) {
			ratingBar.setStepSize(0.1f);
			ratingBar.setThumb(null);
			ratingBar.setRating((float) averageRating);
			ratingBar.setIsIndicator(true);
		}
	}

	/**
	 * With storage write permission, a local copy is used if ImageLoader reports one. Otherwise
	 * the video streams from the URL while caching starts for a later run. Without the permission,
	 * it always streams. A missing URL loads nothing, and exceptions are swallowed.
	 */
	private void loadVideo() {
		try {
			if (!missingVideoUrl) {
				boolean hasSdcardPermission = hasPermission(context,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (hasSdcardPermission) {
					String localPath = ImageLoader.getCachedPath(videoUrl, true);
					if (localPath != null) {
						AdLogger.log(
								context,
								logTag,
								"isLocalFileExist path : " + localPath,
								Log.DEBUG);

						videoView.setVideoPath(localPath);
					} else {
						AdLogger.log(context, logTag, "isLocalFileExist : FALSE", Log.DEBUG);
						videoView.setVideoURI(Uri.parse(videoUrl));
						ImageLoader.cache(videoUrl);
					}
				} else {
					AdLogger.log(context, logTag, "checkPermission : FALSE", Log.DEBUG);

					videoView.setVideoURI(Uri.parse(videoUrl));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each tick computes the remaining whole seconds as (duration - position) / 1000 with integer
	 * division; for example, 30000 and 12345 give 17. The label shows only while both the
	 * remaining time and the position are above zero. Ticks repost every 100 ms while time
	 * remains, so the chain stops in the final second; for example, at 29500 of 30000 the
	 * remaining time is 0, so the label hides and nothing is reposted.
	 */
	private void startCountdown() {
		if (countdownRunnable != null) {
			countdownRunnable = null;
		}

		countdownRunnable = new Runnable() {
			@Override
			public void run() {
				if (countdownText != null) {
					try {
						int currentPosition = videoView.getCurrentPosition();
						int remainingTime = (videoDuration - currentPosition) / 1000;
						
						if (remainingTime > 0 && currentPosition > 0) {
							countdownText.setText("" + remainingTime);
							countdownText.setVisibility(View.VISIBLE);
							countdownText.bringToFront();
							cornerLogo.setVisibility(View.VISIBLE);
							cornerLogo.bringToFront();
							layoutCountdownAndLogo();
						} else {
							countdownText.setVisibility(View.INVISIBLE);
							cornerLogo.setVisibility(View.INVISIBLE);
						}

						if (countdownRunnable != null && remainingTime > 0) {
							countdownText.postDelayed(countdownRunnable, 100);
						}
					} catch (Exception e) {
					}
				}
			}
		};

		// The first tick runs at once on the calling thread; later ticks run from countdownText's
		// message queue.
		countdownRunnable.run();
	}

	/**
	 * Starts the player and hides the replay button and the overlay. It resets videoEnded and
	 * controlsVisible so taps and the hide timer treat the state as playing again, then restarts
	 * the countdown.
	 */
	private void resumePlayback() {
		try {
			videoView.start();

			if (replayButton != null && replayButton.isShown()) {
				replayButton.setVisibility(View.GONE);
			}

			if (overlayLayout != null && overlayLayout.isShown()) {
				overlayLayout.setVisibility(View.GONE);
			}

			videoEnded = false;
			controlsVisible = false;
			startCountdown();
			eventTracker.trackEvent("start_video", "");
		} catch (Exception e) {
			DebugLog.logException(Thread.currentThread(), e);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent theme is set before super.onCreate so it applies to the window.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);

		super.onCreate(savedInstanceState);

		context = this;
		// Captured before setupLayout requests landscape, so onDestroy can restore it.
		originalOrientation = getRequestedOrientation();
		initialize();
		readIntentExtras();
		setupLayout();

		loadVideo();
		sendImpression(context, impressionUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		dismissAlert();

		if (videoView != null) {
			videoView.stopPlayback();
		}

		if (rootLayout != null) {
			rootLayout.removeAllViews();
			rootLayout.removeAllViewsInLayout();
		}

		if (fromVideoApi && eventTracker != null) {
			eventTracker.release();
		}

		// The close listener is notified on every destroy, whether or not the video completed.
		ActivityStack.getInstance().getVideoAdListener().onVideoClosed();

		// Restores the orientation the activity had before setupLayout forced landscape.
		setRequestedOrientation(originalOrientation);
	}

	@Override
	protected void onPause() {
		super.onPause();

		dismissAlert();

		if (videoView != null) {
			// The position is saved before pausing so onResume can seek back to it; the view is
			// hidden until then.
			savedPosition = videoView.getCurrentPosition();
			videoView.pause();
			videoView.setVisibility(View.INVISIBLE);
			wasPaused = true;
		}

		eventTracker.setActive(false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			if (ActivityStack.getInstance().isSensorLandscape()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}

			// Polls every 300 ms until the screen reports landscape. Then it restores full size,
			// seeks to savedPosition, starts playback and the countdown, and clears wasPaused so
			// this runs once per pause. If landscape never arrives, it keeps polling.
			if (wasPaused && videoView != null) {
				// Resume once the screen is back in landscape, checking every 300 ms
				videoView.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (LayoutScaler.isLandscape(context)) {
							videoView.setLayoutParams(
									new FrameLayout.LayoutParams(
											LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT));
							videoView.setVisibility(View.VISIBLE);
							videoView.seekTo(savedPosition);
							videoView.start();
							startCountdown();
							videoEnded = false;
							wasPaused = false;
						} else {
							videoView.postDelayed(this, 300);
						}
					}
				}, 300);
			}

			// Because this runs in onResume, the missing-video dialog reappears on every resume
			// until its button finishes the activity.
			if (missingVideoUrl) {
				dismissAlert();

				String dialogTitle = config.dialogTitle;
				String videoError = config.confirmMessage;
				String buttonText = config.buttonLabel;

				confirmDialog = new DialogFactory.ConfirmDialog(context, DialogFactory.createTheme(context),
						dialogTitle, videoError, 0.7f, buttonText, new OnClickListener() {
							@Override
							public void onClick(View view) {
								dismissAlert();

								finish();
							}
						}, true, null);
				confirmDialog.setCancelable(false);
				confirmDialog.show();
			}

			eventTracker.setActive(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Replaces any open progress dialog and shows nothing if the activity is already finishing.
	 */
	public void showProgress(boolean cancelable) {
		try {
			dismissProgress();

			if (!((Activity) context).isFinishing()) {
				progressDialog = new DialogFactory.ProgressDialog(context, DialogFactory.createTheme(context));
				progressDialog.setCancelable(cancelable);
				progressDialog.show();
			}
		} catch (Exception e) {
		}
	}

	private void dismissProgress() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The field is cleared even when the dialog was not showing, so later null checks treat it as
	 * gone.
	 */
	private void dismissAlert() {
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
		}

		confirmDialog = null;
	}

	/**
	 * Retry shows a non-cancelable progress dialog and sends the request again. Cancel only closes
	 * the dialog and leaves rewardGranted false, so a later completion after replay asks the
	 * server again.
	 */
	private void showRetryDialog() {
		try {
			dismissAlert();

			String title = config.alertTitle;
			String message = config.retryMessage;
			String retryButton = config.retryButtonLabel;
			String cancelButton = config.cancelButtonLabel;

			confirmDialog = new DialogFactory.ConfirmDialog(context, DialogFactory.createTheme(context),
					title, message, 0.7f, retryButton, new OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissAlert();
							showProgress(false);
							requestReward();
						}
					}, cancelButton, new OnClickListener() {
						@Override
						public void onClick(View view) {
							dismissAlert();
						}
					}, true, null);

			confirmDialog.setCancelable(false);
			confirmDialog.show();
		} catch (Exception e) {
		}
	}
}
