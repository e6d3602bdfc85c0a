// Plain stand-in for the IGAWorks display-ad SDK's RewardCardLayout: the campaign card of the video ad's
// end screen. Its views carry the ids the video ad looks up: 1 icon, 2 title, 3 description, 4 rating,
// 5 download count, 6 call-to-action box holding 7 its icon and 8 its label, 9 logo.
package com.igaworks.displayad.part.onespot.video.network;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.igaworks.displayad.common.util.LayoutScaler;

public class RewardCardLayout extends LinearLayout {
	public RewardCardLayout(Context context) {
		super(context);
		float density = context.getResources().getDisplayMetrics().density;
		int gap = (int) (8 * density);

		ImageView logo = new ImageView(context);
		logo.setId(9);
		LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoParams.gravity = Gravity.END;
		addView(logo, logoParams);

		LinearLayout row = new LinearLayout(context);
		row.setOrientation(HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(gap, gap, gap, gap);
		row.setBackgroundColor(0xcc000000);
		addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ImageView icon = new ImageView(context);
		icon.setId(1);
		row.addView(icon, new LinearLayout.LayoutParams((int) (64 * density), (int) (64 * density)));

		LinearLayout info = new LinearLayout(context);
		info.setOrientation(VERTICAL);
		info.setPadding(gap, 0, gap, 0);
		row.addView(info, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

		TextView title = new TextView(context);
		title.setId(2);
		info.addView(title);

		TextView description = new TextView(context);
		description.setId(3);
		info.addView(description);

		LinearLayout stats = new LinearLayout(context);
		stats.setOrientation(HORIZONTAL);
		info.addView(stats);

		RatingBar rating = new RatingBar(context);
		rating.setId(4);
		rating.setNumStars(5);
		// five of the stars that the video ad draws at 33 design px
		int star = (int) (33 * LayoutScaler.getWidthRatio());
		stats.addView(rating, new LinearLayout.LayoutParams(5 * star, star));

		TextView downloads = new TextView(context);
		downloads.setId(5);
		downloads.setTextColor(Color.WHITE);
		downloads.setPadding(gap, 0, 0, 0);
		stats.addView(downloads);

		LinearLayout cta = new LinearLayout(context);
		cta.setId(6);
		cta.setOrientation(HORIZONTAL);
		cta.setGravity(Gravity.CENTER_VERTICAL);
		cta.setPadding(gap, gap, gap, gap);
		row.addView(cta);

		ImageView ctaIcon = new ImageView(context);
		ctaIcon.setId(7);
		cta.addView(ctaIcon);

		TextView ctaLabel = new TextView(context);
		ctaLabel.setId(8);
		ctaLabel.setPadding(gap, 0, 0, 0);
		cta.addView(ctaLabel);
	}
}
