package com.jalranix.android.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalranix.android.R;

/**
 * The pages of the tutorial on the login screen, one text each (R.array.tutorial_pages).
 */
public class TutorialPagerAdapter extends PagerAdapter {

	@Override
	public int getCount() {
		return 3;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TextView page = new TextView(container.getContext());
		page.setGravity(Gravity.CENTER);
		page.setText(container.getResources().getStringArray(R.array.tutorial_pages)[position]);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
