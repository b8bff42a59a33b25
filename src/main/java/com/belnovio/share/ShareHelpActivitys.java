/*
 * Presents the same five ShareHelpView pages in a ViewPager, with a row of dot images under them.
 * onStart rebuilds the pages, the dots and the content view, then attaches GuidePageAdapter to
 * serve the pages and GuidePageChangeListener to track them. The change listener writes the
 * selected position into _currentIndex and recolours the dots. The pager's touch listener reads
 * _currentIndex, so a leftward drag on the last page notifies MReliPlayerActivity and finishes. A
 * static field exposes the instance from onCreate until onDestroy.
 */
package com.belnovio.share;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Utility;

import java.util.ArrayList;

public class ShareHelpActivitys extends Activity {

	/**
	 * Counted from 0. onStart sets it to 0 and onPageSelected updates it. The touch listener
	 * compares it with the last page index, _pageViews.size()-1.
	 */
	private int _currentIndex;
	private ArrayList<View> _pageViews;
	private ImageView[] _imageViews;
	/**
	 * The x position from ACTION_DOWN, measured against on every following ACTION_MOVE.
	 */
	private int _lastX = 0;
	/**
	 * Set to false on the first finish and never set back, so later move events in the same drag
	 * cannot trigger the notify-and-finish step again.
	 */
	private boolean _canFinish = true;
	private static ShareHelpActivitys _instance = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Utility.addContext(this);
		_instance = this;
	}
	
	public static ShareHelpActivitys getInstance(){
		return _instance;
	}

	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		_instance = null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first one.
		Setting.setFristTimeUse(false);
	}

	/**
	 * Pages, dots and content view are rebuilt on every onStart, so each return to the foreground
	 * starts with a fresh pager, back on page 0.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		_currentIndex = 0;
		
		LayoutInflater inflater = getLayoutInflater();
		_pageViews = new ArrayList<View>();
		// Creates five pages, passing viewPage 0 to 4, which selects each page's visible layout.
		for(int i=0;i<5;++i) {
			ShareHelpView page = new ShareHelpView(ShareHelpActivitys.this,i);
			_pageViews.add(page);
		}
		
		_imageViews = new ImageView[_pageViews.size()];
		
		ViewGroup main = (ViewGroup) inflater.inflate(R.layout.share_help_layouts,
				null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.guidePages);
		ViewGroup group = (LinearLayout) main.findViewById(R.id.viewGroup);
		for (int i = 0; i < _pageViews.size(); i++) {
			ImageView imageView = new ImageView(ShareHelpActivitys.this);
			// Each dot is 20x20 pixels, with 20 pixels of padding on its left and right.
			imageView.setLayoutParams(new ViewGroup.LayoutParams(20,20));
			imageView.setPadding(20, 0, 20, 0);
			_imageViews[i] = imageView;
 
			if (i == 0) {
				_imageViews[i].setBackgroundResource(R.drawable.sharehelp_circle1);
			} else {
				_imageViews[i].setBackgroundResource(R.drawable.commend_circle2);
			}
 
			group.addView(_imageViews[i]);
		}

		setContentView(main);
		pager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Only DOWN and MOVE are examined; other actions fall through to return false.
					_lastX = (int) event.getX();
					break;
				case MotionEvent.ACTION_MOVE:
					float moveX = _lastX - event.getX();
					// Example: a down at x=500 and a move to x=380 give moveX=120, which is over
					// 100. On page index 4 this closes the screen; on earlier pages the drag only
					// scrolls.
					if(moveX > 100 && _currentIndex == _pageViews.size()-1 && _canFinish){
						_canFinish = false;
						MReliPlayerActivity player = MReliPlayerActivity.getCurrentInstance();
						if(player != null && Setting.isSDCardOK()) {
							player.SendMessage(MReliPlayerActivity.TASK_CHECKSDCARD_COMPLETE, MReliPlayerActivity.TASK_SEARCHVIDEO, 0);
						}
						ShareHelpActivitys.this.finish();
					}
					break;
				}
				// Returning false lets the ViewPager receive every event and scroll normally.
				return false;
			}
		});

		pager.setAdapter(new GuidePageAdapter());
		pager.setOnPageChangeListener(new GuidePageChangeListener());
	}
	
	@Override
	public void onBackPressed() {
		MReliPlayerActivity player = MReliPlayerActivity.getCurrentInstance();
		if(player != null && Setting.isSDCardOK()) {
			player.SendMessage(MReliPlayerActivity.TASK_CHECKSDCARD_COMPLETE, MReliPlayerActivity.TASK_SEARCHVIDEO, 0);
		}
		super.onBackPressed();
	}
	
	/**
	 * Serves the prebuilt views from _pageViews and does not create new ones. instantiateItem adds
	 * the view for a position and returns that same view as its key, so isViewFromObject can
	 * compare by identity. destroyItem removes the view again. saveState returns null, so no pager
	 * state is kept.
	 */
	class GuidePageAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return _pageViews.size();
		}
 
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
 
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}
 
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(_pageViews.get(arg1));
		}
 
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(_pageViews.get(arg1));
			return _pageViews.get(arg1);
		}
 
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}
 
		@Override
		public Parcelable saveState() {
			return null;
		}
 
		@Override
		public void startUpdate(View arg0) {
		}
 
		@Override
		public void finishUpdate(View arg0) {
		}
	}
 
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		int flag = 0;
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
 
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}
 
		@Override
		public void onPageSelected(int arg0) {
			// For arg0=2, dot 2 gets the highlight drawable and every other dot gets the dim one.
			_currentIndex = arg0;
			for (int i = 0; i < _imageViews.length; i++) {
				_imageViews[arg0].setBackgroundResource(R.drawable.sharehelp_circle1);
				if (arg0 != i) {
					_imageViews[i].setBackgroundResource(R.drawable.commend_circle2);
				}
			}
		}
	}
}
