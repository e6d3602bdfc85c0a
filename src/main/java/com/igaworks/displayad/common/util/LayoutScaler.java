/*
 * Scales layout values written for a 720 by 1280 design to the actual screen. initScale measures
 * the default display and derives a width ratio and a height ratio, swapping the design axes when
 * the configuration is not portrait. Each setter calls it lazily on first use. Size, padding and
 * margin use currentScale on an axis whose keep flag is true, and that axis's own ratio otherwise.
 * Text size always uses a ratio picked by orientation. All state is static and shared by every
 * caller.
 */
package com.igaworks.displayad.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LayoutScaler {
	/**
	 * Screen size divided by design size along one axis; it stays 1.0 if initScale fails.
	 */
	private static double widthRatio = 1.0D;
	private static double heightRatio = 1.0D;
	/**
	 * The common factor used for both axes wherever a keep flag is true.
	 */
	private static double currentScale = 1.0D;
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	private static double designWidth = 720.0D;
	private static double designHeight = 1280.0D;
	/**
	 * Set only after both ratios are computed, so a failed measurement leaves it false and each
	 * later setter retries.
	 */
	private static boolean initialized = false;

	public static double getWidthRatio() {
		return widthRatio;
	}

	public static double getHeightRatio() {
		return heightRatio;
	}

	/**
	 * For example, a width ratio of 1.5 turns 100 into 150.0; the result is not rounded.
	 */
	public static double scaleWidth(float value) {
		return widthRatio * value;
	}

	/**
	 * dp must not be null, because unboxing a null Float throws.
	 */
	public static float dpToPx(Context ctx, Float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.floatValue(), ctx.getResources().getDisplayMetrics());
	}

	/**
	 * Any value other than Configuration.ORIENTATION_LANDSCAPE picks the width ratio.
	 * initScale never sets currentScale, so it stays 1.0 until this is called.
	 */
	public static void applyOrientation(int orientation) {
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			currentScale = heightRatio;
		} else {
			currentScale = widthRatio;
		}

	}

	public static void initScale(Context ctx) {
		try {
			WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// getSize exists from API 13; older devices fall back to the deprecated width and
			// height getters.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				Point sizePoint = new Point();
				display.getSize(sizePoint);
				screenWidth = sizePoint.x;
				screenHeight = sizePoint.y;
			} else {
				screenWidth = display.getWidth();
				screenHeight = display.getHeight();
			}

			try {
				Configuration config = ctx.getResources().getConfiguration();
				// Portrait 1080x1920 gives 1080/720 = 1.5 and 1920/1280
				// = 1.5. Otherwise the axes swap, so landscape 1920x1080 gives 1920/1280 = 1.5 and
				// 1080/720 = 1.5.
				if (config != null && config.orientation == Configuration.ORIENTATION_PORTRAIT) {
					widthRatio = screenWidth / designWidth;
					heightRatio = screenHeight / designHeight;
				} else {
					widthRatio = screenWidth / designHeight;
					heightRatio = screenHeight / designWidth;
				}
			} catch (Exception configError) {
				widthRatio = screenWidth / designWidth;
				heightRatio = screenHeight / designHeight;
			}

			initialized = true;
		} catch (Exception e) {
			DebugLog.logException(Thread.currentThread(), e);
		}

	}

	public static void setViewSize(View target, float width, float height) {
		setViewSize(target, width, height, true, true);
	}

	public static void setPadding(View target, float left, float top, float right, float bottom) {
		setPadding(target, left, top, right, bottom, true, true);
	}

	/**
	 * With ratios 1.5 and 1.2 and currentScale still 1.0, padding 10 with both flags true gives 10
	 * px, while keepHeight false gives top and bottom 12; each value is truncated toward zero.
	 */
	public static void setPadding(View target, float left, float top, float right, float bottom, boolean keepWidth, boolean keepHeight) {
		if (!initialized) {
			initScale(target.getContext());
		}

		double widthFactor = currentScale;
		double heightFactor = currentScale;
		if (!keepHeight) {
			heightFactor = getHeightRatio();
		}

		if (!keepWidth) {
			widthFactor = getWidthRatio();
		}

		target.setPadding((int)(left * widthFactor), (int)(top * heightFactor), (int)(right * widthFactor), (int)(bottom * heightFactor));
	}

	/**
	 * Changes the existing LayoutParams in place; target must already have them, since nothing
	 * here creates or catches a missing one.
	 */
	public static void setViewSize(View target, float width, float height, boolean keepWidth, boolean keepHeight) {
		if (!initialized) {
			initScale(target.getContext());
		}

		// WRAP_CONTENT and MATCH_PARENT pass through unscaled.
		if (height != ViewGroup.LayoutParams.WRAP_CONTENT && height != ViewGroup.LayoutParams.MATCH_PARENT) {
			if (keepHeight) {
				target.getLayoutParams().height = (int)(height * currentScale);
			} else {
				target.getLayoutParams().height = (int)(height * getHeightRatio());
			}
		} else {
			// Here height is -1 or -2, and the cast keeps the constant.
			target.getLayoutParams().height = (int)height;
		}

		if (width != ViewGroup.LayoutParams.WRAP_CONTENT && width != ViewGroup.LayoutParams.MATCH_PARENT) {
			if (keepWidth) {
				target.getLayoutParams().width = (int)(width * currentScale);
			} else {
				target.getLayoutParams().width = (int)(width * getWidthRatio());
			}
		} else {
			target.getLayoutParams().width = (int)width;
		}

	}

	public static void setTextSize(TextView target, float size) {
		setTextSize(target, size, Configuration.ORIENTATION_PORTRAIT);
	}

	/**
	 * Any orientation other than landscape uses the width ratio, and currentScale and the keep
	 * flags play no part; size 20 at width ratio 1.5 gives 30 px.
	 */
	public static void setTextSize(TextView target, float size, int orientation) {
		if (!initialized) {
			initScale(target.getContext());
		}

		double scale = getWidthRatio();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			scale = getHeightRatio();
		}

		// The size is truncated to whole pixels first.
		target.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(size * scale));
	}

	public static void setMargin(View target, float left, float top, float right, float bottom) {
		setMargin(target, left, top, right, bottom, true, true);
	}

	/**
	 * Unlike setPadding, this catches and logs failures; target's params must be
	 * LinearLayout.LayoutParams, or the cast fails and the margins stay unchanged.
	 */
	public static void setMargin(View target, float left, float top, float right, float bottom, boolean keepWidth, boolean keepHeight) {
		try {
			if (!initialized) {
				initScale(target.getContext());
			}

			double widthFactor = currentScale;
			double heightFactor = currentScale;
			if (!keepHeight) {
				heightFactor = getHeightRatio();
			}

			if (!keepWidth) {
				widthFactor = getWidthRatio();
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)target.getLayoutParams();
			int newLeft = (int)(left * widthFactor);
			int newTop = (int)(top * heightFactor);
			int newRight = (int)(right * widthFactor);
			int newBottom = (int)(bottom * heightFactor);
			params.setMargins(newLeft, newTop, newRight, newBottom);
			// Setting the params back, rather than only changing them, makes the view request a
			// new layout.
			target.setLayoutParams(params);
		} catch (Exception e) {
			DebugLog.logException(Thread.currentThread(), e);
		}

	}

	/**
	 * Reads the rotation live from the display, independent of the cached ratios and currentScale.
	 */
	public static boolean isLandscape(Context ctx) {
		WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
		int rotation = wm.getDefaultDisplay().getRotation();
		// A rotation of 90 or 270 counts as landscape whatever the device's natural orientation.
		return rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180;
	}
}
