/*
 * Supplies banner pages to a ViewPager. Each page inflates one image view and loads its picture
 * from the banner at that position, and taps come back to this adapter, which opens a web view
 * screen or the browser according to the banner's kind. The page count comes from setCount, not
 * from the list, so callers must keep it no larger than the banner list size or instantiateItem
 * indexes past the end. The views themselves serve as page keys, and no state is saved or
 * restored.
 */
package com.cytavo.isherpa.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.cytavo.isherpa.R;
import com.cytavo.isherpa.activity.WebViewActivity;
import com.alrelix.database.BitmapLoader;
import com.alrelix.log.Logger;
import com.alrelix.vo.MainBannerVO;

import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter implements View.OnClickListener {
	private ArrayList<MainBannerVO> banners;
	private BitmapLoader imageLoader = new BitmapLoader();
	private LayoutInflater inflater;
	/**
	 * Returned by getCount and set independently of banners.
	 */
	private int count;

	private Context context;
	/**
	 * Reassigned for every page created; each view keeps its own holder through setTag.
	 */
	private BannerHolder holder;

	public BannerPagerAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		this.imageLoader.setLoadMode(BitmapLoader.Mode.CORRECT);
	}

	public void setCount(int count) {
		this.count = count;
	}
	public void setBanners(ArrayList<MainBannerVO> banners) {
		this.banners = banners;
	}
	
	private class BannerHolder{
		private ImageView image;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object instantiateItem(View container, int position) {

		holder = new BannerHolder();

		View v = inflater.inflate(R.layout.item_pager_banner, null);
		holder.image = (ImageView)v.findViewById(R.id.iv_item_banner);

		v.setTag(holder);

		Logger.log("Banner - mBannerImageList size : " + (banners == null ? 0 : banners.size()));
		Logger.log("Banner - mBannerPager position : " + position);
		
		if (banners != null) {
			// onClick finds the banner again through this position tag, so a tapped view must come
			// from this method.
			holder.image.setTag(position);
			holder.image.setOnClickListener(this);

			Logger.log("Banner - mBannerImageList.get(position).getBannerImageUrl() : " + banners.get(position).getBannerImageUrl());
			String bannerImageUrl = banners.get(position).getBannerImageUrl();
			if (!TextUtils.isEmpty(bannerImageUrl)) {
				// This exact string shows the bundled banner_pc drawable as the background instead
				// of going through the loader.
				if (bannerImageUrl.equals("drawable://2131099735")) {
					holder.image.setBackgroundResource(R.drawable.banner_pc);
				} else {
					imageLoader.displayImage(banners.get(position).getBannerImageUrl(), holder.image);
				}
			}
		}

		((ViewPager) container).addView(v, 0);

		return v;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {}

	@Override
	public Parcelable saveState() {
		return null;
	}

	@Override
	public void startUpdate(View container) {}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_item_banner) {
		
			int position = (Integer) v.getTag();

			if (banners != null) {
				String strBannerUrl = banners.get(position).getBannerLink();
				String strBannerKind = banners.get(position).getBannerKind();

				Logger.log("bannerKind = " + strBannerKind);
				Logger.log("bannerLink = " + strBannerUrl);

				// The three web view kinds are matched ignoring case; a null kind or any other
				// kind does nothing.
				if (strBannerKind != null) {

					if (strBannerKind.equalsIgnoreCase("WV_STUDY")) {

						if(context != null && !TextUtils.isEmpty(strBannerUrl)) {
							Uri data = Uri.parse(strBannerUrl);
							Intent webviewIntent = new Intent(context, WebViewActivity.class);
							webviewIntent.putExtra("intro_page", data.toString());
							webviewIntent.putExtra("type", context.getString(R.string.study_trace));
							webviewIntent.putExtra("title", context.getString(R.string.study_mark));
							context.startActivity(webviewIntent);
						}

						Logger.log("배너 클릭 타입이 공부흔적 웹뷰 일 경우");
					}
					else if (strBannerKind.equalsIgnoreCase("WV_EXPERIENCE")) {

						if(context != null && !TextUtils.isEmpty(strBannerUrl)) {
							Uri data = Uri.parse(strBannerUrl);
							Intent webviewIntent = new Intent(context, WebViewActivity.class);
							webviewIntent.putExtra("intro_page", data.toString());
							webviewIntent.putExtra("type", context.getString(R.string.free_learning));
							webviewIntent.putExtra("title", context.getString(R.string.free_study));
							context.startActivity(webviewIntent);
						}

						Logger.log("배너 클릭 타입이 무료학습 웹뷰 일 경우");
					} else if (strBannerKind.equalsIgnoreCase("WV_EVENT")) {

						// As in the branches above, no screen opens without a context and a
						// non-empty link.
						if(context == null || TextUtils.isEmpty(strBannerUrl)) {
							return;
						}

						Uri data = Uri.parse(strBannerUrl);
						Intent webviewIntent = new Intent(context, WebViewActivity.class);
						webviewIntent.putExtra("intro_page", data.toString());
						// Unlike the other two web view kinds, the type here is a fixed string
						// rather than a resource.
						webviewIntent.putExtra("type", "Event");
						webviewIntent.putExtra("title", context.getString(R.string.event));
						context.startActivity(webviewIntent);

						Logger.log("배너 클릭 타입이 이벤트 웹뷰 일 경우 = " + data);
					} else if (strBannerKind.equals("")) {

						Logger.log("무료체험 이동여부 N 또는 빈 값일 경우 웹인터넷 호출");

						if(!TextUtils.isEmpty(strBannerUrl) && context != null) {
							Intent callInternet = new Intent(Intent.ACTION_VIEW, Uri.parse(strBannerUrl));
							context.startActivity(callInternet);
						}

						Logger.log("배너 클릭 타입이 직접입력(브라우저 연결)일 경우");
					}
				}
			}
		}
	} 

}
