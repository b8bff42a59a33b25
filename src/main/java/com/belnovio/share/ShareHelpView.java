/*
 * Builds one help page by inflating share_helpitem_layout into itself and making visible the
 * FrameLayout chosen by viewPage (0 to 4). One click listener serves the top image and, on the
 * fifth page, the guide button. The listener notifies the current MReliPlayerActivity under the SD
 * card check and finishes the Activity that created the view. On the fifth page the top image is
 * hidden, so the guide button is the only way out from the page itself.
 */
package com.belnovio.share;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnovio.scd.MReliPlayerActivity;
import com.belnovio.scd.R;
import com.belnovio.scd.Setting;

public class ShareHelpView extends LinearLayout {
	
	public ShareHelpView(Context context,int viewPage) {
		super(context);
		// attachToRoot is true, so the inflated children belong to this view and the findViewById
		// calls in inintView find them.
		LayoutInflater.from(context).inflate(R.layout.share_helpitem_layout, this, true);
		inintView(context,viewPage);
	}
	
	
	public ShareHelpView(Context context, AttributeSet attrs,int viewPage) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.share_helpitem_layout, this, true);
		inintView(context,viewPage);
	}
	
	private void inintView(final Context context, int viewPage) {
		// Shared by both controls, so either one notifies the player and closes the page the same
		// way.
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				//点击引导页跳转响应窗口
				MReliPlayerActivity player = MReliPlayerActivity.getCurrentInstance();
				if(player != null && Setting.isSDCardOK()) {
					player.SendMessage(MReliPlayerActivity.TASK_CHECKSDCARD_COMPLETE, MReliPlayerActivity.TASK_SEARCHVIDEO, 0);
				}
				// Relies on the context being an Activity; both help activities pass themselves.
				if(context != null) {
					((Activity)context).finish();
				}
			}
		};
		//除最后引导页外，右上角有返回按钮，点击返回主页
		ImageView topImageView = (ImageView)findViewById(R.id.sharetopImageView);
		if(topImageView!=null){
			topImageView.setOnClickListener(listener);
			topImageView.setVisibility(View.VISIBLE);
		}

		
		//五个引导页的不用的layout，通过viewPage的值的判断，设置
		FrameLayout layout[] = new FrameLayout[5];
		layout[0] = (FrameLayout)findViewById(R.id.sharelayout1);
		layout[1] = (FrameLayout)findViewById(R.id.sharelayout2);
		layout[2] = (FrameLayout)findViewById(R.id.sharelayout3);
		layout[3] = (FrameLayout)findViewById(R.id.sharelayout4);
		layout[4] = (FrameLayout)findViewById(R.id.sharelayout5);
		// viewPage must be 0 to 4, or the array index throws. Only the chosen layout is made
		// visible here.
		layout[viewPage].setVisibility(View.VISIBLE);
		
		//第五个引导页中间布局中有一个立即体验的按钮，点击响应事件和右上角的返回键一样
		if(viewPage == 4) {
			// The top image is hidden only when the guide button is found, so the page always
			// keeps one way to close.
			ImageView guideButton = (ImageView)findViewById(R.id.ShareGuideButton);
			if(guideButton!=null){
				guideButton.setOnClickListener(listener);
				if(topImageView!=null) {
					topImageView.setVisibility(View.GONE);
				}
			}
		}
	}
}
