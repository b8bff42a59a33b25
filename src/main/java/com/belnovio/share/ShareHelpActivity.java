/*
 * Shows five help pages in a ViewFlipper and moves between them on horizontal flings. onCreate
 * builds one ShareHelpView per page (indices 0–4) and routes touches to a GestureDetector, which
 * calls back into onFling. _currentIndex counts pages from 1 and drives the row of five indicator
 * images through setBottomImage. Flinging past the fifth page, or pressing back, notifies the
 * current MReliPlayerActivity (only when it exists and Setting.isSDCardOK() is true) and closes
 * the screen. A static field holds the live instance from onCreate until onDestroy.
 */
package com.belnovio.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Setting;
import com.belnovio.scd.Utility;

public class ShareHelpActivity extends Activity implements
		GestureDetector.OnGestureListener {
	/**
	 * Created in onCreate and set to null in onDestroy, so onTouchEvent checks it before use.
	 */
	private GestureDetector _detector;
	private ViewFlipper _flipper;
	private static final int VIEWNUM = 5;//动画图片的个数
	/**
	 * Stays within 1..VIEWNUM: onFling wraps it in both directions.
	 */
	private int _currentIndex = 1;//当前的view的index,从1开始，默认顺序为1
	private static ShareHelpActivity _instance = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utility.addContext(this);
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.share_help_layout);
		_instance = this;
		// Passing this activity makes it the gesture listener, so flings reach onFling below.
		_detector = new GestureDetector(this);
		inintView();
		setBottomImage(_currentIndex);//设置底部图片
	}
	
	public static ShareHelpActivity getInstance() {
		return _instance;
	}
	
	private void inintView() {
		Setting.setFristTimeUse(false);
		_flipper = (ViewFlipper) findViewById(R.id.shareHelpViewFipper);

		// Page i gets viewPage i, counted from 0, while _currentIndex counts from 1.
		for (int i = 0; i < VIEWNUM; i++) {		
			ShareHelpView view = new ShareHelpView(ShareHelpActivity.this,i);
			_flipper.addView(view);
		}
	}
	
	@Override
	public void onBackPressed() {
		MReliPlayerActivity player = MReliPlayerActivity.getCurrentInstance();
		// The player is told to start TASK_SEARCHVIDEO only when an instance exists and the SD
		// card check passes; otherwise back just closes.
		if(player != null && Setting.isSDCardOK()) {
			player.SendMessage(MReliPlayerActivity.TASK_CHECKSDCARD_COMPLETE, MReliPlayerActivity.TASK_SEARCHVIDEO, 0);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		Utility.removeContext(this);
		// Cleared so getInstance returns null once this screen is gone.
		_instance = null;
		_detector = null;
		
		super.onDestroy();
	}
	
	//设置底部图片,参数为当前的view的index,从1开始
	private void setBottomImage(int Index) {
		ImageView bottomImage1 = (ImageView)findViewById(R.id.shareHelpImage1);
		ImageView bottomImage2 = (ImageView)findViewById(R.id.shareHelpImage2);
		ImageView bottomImage3 = (ImageView)findViewById(R.id.shareHelpImage3);
		ImageView bottomImage4 = (ImageView)findViewById(R.id.shareHelpImage4);
		ImageView bottomImage5 = (ImageView)findViewById(R.id.shareHelpImage5);
		ImageView imageView[] = {bottomImage1,bottomImage2,bottomImage3,bottomImage4,bottomImage5};
		for(int i = 0;i<imageView.length;i++) {
			if(Index == i+1) {
				imageView[i].setImageResource(R.drawable.sharehelp_circle1);
			} else {
				imageView[i].setImageResource(R.drawable.commend_circle2);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false, leaving the event unhandled, after onDestroy has cleared the detector.
		return _detector != null ? _detector.onTouchEvent(event):false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// With no flipper the pages are rebuilt and the fling counts as handled, without changing
		// pages.
		if (_flipper == null) {
			inintView();
		} else if (e1.getX() - e2.getX() > 120) {//从右向左
			_currentIndex++;
			// Moving past page 5 resets the index, notifies the player under the same check as
			// back, and finishes instead of wrapping to the first page.
			if(_currentIndex > VIEWNUM) {
				_currentIndex = 1;
				MReliPlayerActivity player = MReliPlayerActivity.getCurrentInstance();
				if(player != null&& Setting.isSDCardOK()) {
					player.SendMessage(MReliPlayerActivity.TASK_CHECKSDCARD_COMPLETE, MReliPlayerActivity.TASK_SEARCHVIDEO, 0);
				}
				this.finish();
				return false;
			} 
			_flipper.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.contorlpanel_button_compression));
			_flipper.showNext();
			setBottomImage(_currentIndex);
		} else if (e1.getX() - e2.getX() < -120) {//从左到右
			_flipper.setAnimation(AnimationUtils.loadAnimation(this,
					R.anim.sharehelp_right_anim));	
			_flipper.showPrevious();
			_currentIndex--;
			// From page 1, the index goes to 0 and wraps to VIEWNUM (5). ViewFlipper.showPrevious
			// likewise wraps from the first child to the last.
			if(_currentIndex <= 0) {
				_currentIndex = VIEWNUM;
			}
			setBottomImage(_currentIndex);
		} else {
			// Flings moving 120 pixels or less horizontally are left unhandled.
			return false;
		}
		return true;
	}
}
