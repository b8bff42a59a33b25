/*
 * Builds custom dialogs from one inflated layout: each setter fills in and reveals a part of that
 * view (title, message, list, edit text, HTML, buttons) and returns the same builder for chaining.
 * create() then wraps the view in a Dialog whose width is 80% of the shorter screen side, so it
 * must come after the setters: button widths depend on which buttons are visible at that moment,
 * and setCanceledOnTouchOutside needs mDialog, which only create() assigns. Each button handler
 * dismisses the dialog and passes the whole dialog view to the caller's listener.
 */
package com.belnovio.scd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.InputFilter;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class MyDialog {
	private Context mContext;
	private Dialog mDialog;
	private View dialogView;
	/**
	 * Dialog width in pixels, fixed in the constructor.
	 */
	private int width;
	/**
	 * Requested height; 0, the default, keeps the window's own height.
	 */
	private int height;
	public MyDialog(Context context) {
		mContext = context;
		dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog, null);
		// The context must be an Activity; anything else fails this cast.
		int screenWidth = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
    	// 80% of the shorter side, e.g. a 480 x 800 screen gives 384.
    	width = (int) (Math.min(screenWidth, screenHeight) * 0.8);
	}
	
	public View getView() {
		return dialogView;
	}
	
	private void layoutButton() {
		Button button1 = (Button)dialogView.findViewById(R.id.DialogButton1);
		Button button2 = (Button)dialogView.findViewById(R.id.DialogButton2);
		Button button3 = (Button)dialogView.findViewById(R.id.DialogButton3);
		// Each button gets half the width minus 10, or a third minus 10 when all three are
		// visible: width 384 gives 182 or 118.
		int buttonWidth = width / 2 - 10;
		int length = 0;
		if (button1.getVisibility() == View.VISIBLE) length++;
		if (button2.getVisibility() == View.VISIBLE) length++;
		if (button3.getVisibility() == View.VISIBLE) length++;
				
		if (length == 3) buttonWidth = width / 3 - 10;
		
		button1.setWidth(buttonWidth);
		button2.setWidth(buttonWidth);
		button3.setWidth(buttonWidth);
	}
	
	public Dialog create(final View.OnClickListener backPressed) {
		// A back press closes the dialog as usual, then calls the optional callback with a null
		// view.
		mDialog = new Dialog(mContext, R.style.MyDialog){
		    @Override
		    public void onBackPressed() {
		        super.onBackPressed();
		        if (backPressed != null) backPressed.onClick(null);
		    }
		};
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
        lp.alpha = 0.8f; //0-1
        mDialog.getWindow().setAttributes(lp);
		// The search key is consumed so it does nothing while the dialog shows; other keys pass
		// through.
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		// Widths follow the visibility set by the button setters called before create().
		layoutButton();
	    mDialog.setContentView(dialogView);
	    WindowManager.LayoutParams lps  = mDialog.getWindow().getAttributes();
	    lps.width = width;
	    if (height > 0) lps.height = height;
	    // The second call reattaches the view with the computed width, and the height only when
	    // setHeight gave a positive value.
	    mDialog.setContentView(dialogView, lps);
		return mDialog;
	}
	
	public MyDialog setIcon(int id) {
		ImageView imageView = (ImageView)dialogView.findViewById(R.id.DialogTitleIcon);
		imageView.setImageResource(id);
		imageView.setVisibility(View.VISIBLE);
		((View)imageView.getParent()).setVisibility(View.VISIBLE);
		return this;
	}
	
	public MyDialog setTitle(int id) {
		TextView textView = (TextView)dialogView.findViewById(R.id.DialogTitleText);
		textView.setText(id);
		textView.setVisibility(View.VISIBLE);
		((View)textView.getParent()).setVisibility(View.VISIBLE);
		return this;
	}
	
	public MyDialog setMessage(int id) {
		TextView textView = (TextView)dialogView.findViewById(R.id.DialogContentText);
		textView.setText(id);
		textView.setVisibility(View.VISIBLE);
		return this;
	}
	
	public MyDialog setMessage(String text) {
		TextView textView = (TextView)dialogView.findViewById(R.id.DialogContentText);
		textView.setText(text);
		textView.setVisibility(View.VISIBLE);
		return this;
	}

	public MyDialog addView(View view) {
		LinearLayout linearLayout = (LinearLayout)dialogView.findViewById(R.id.DialogContent);
		linearLayout.addView(view);
		return this;
	}
	
	public MyDialog setPositiveButton(int id, final View.OnClickListener listener) {
		Button button1 = (Button)dialogView.findViewById(R.id.DialogButton1);
		button1.setText(id);
		button1.setVisibility(View.VISIBLE);
		((View)button1.getParent()).setVisibility(View.VISIBLE);
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Positive dismisses first and then calls the listener; the negative and other
				// buttons call the listener before dismissing.
				if (mDialog !=  null) mDialog.dismiss();
				// The listener receives the dialog view, so it can read fields such as the edit
				// text.
				if (listener != null) listener.onClick(dialogView);
			}
		});
		return this;
	}
	
	public MyDialog setNegativeButton(int id, final View.OnClickListener listener) {
		Button button3 = (Button)dialogView.findViewById(R.id.DialogButton3);
		button3.setText(id);
		button3.setVisibility(View.VISIBLE);
		((View)button3.getParent()).setVisibility(View.VISIBLE);
		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClick(dialogView);
				if (mDialog !=  null){
					// Only an IllegalArgumentException from dismiss is swallowed, and only for
					// this button.
					try{
						mDialog.dismiss();
					}
					catch(IllegalArgumentException e){
						
					}
				}
			}
			
		});
		return this;
	}
	
	public MyDialog setOtherButton(int id, final View.OnClickListener listener) {
		Button button2 = (Button)dialogView.findViewById(R.id.DialogButton2);
		button2.setText(id);
		button2.setVisibility(View.VISIBLE);
		((View)button2.getParent()).setVisibility(View.VISIBLE);
		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) listener.onClick(dialogView);
				if (mDialog !=  null) mDialog.dismiss();
			}
			
		});
		return this;
	}
	/**
	 * Shows a single-choice list with defaultvalue checked; clicks report just the position, and
	 * the DialogInterface argument is always null.
	 */
	public MyDialog setSingleChoiceItems(final String[] items,
			final int defaultvalue, final DialogInterface.OnClickListener listener) {
		ListView contentList = (ListView) dialogView
				.findViewById(R.id.DialogContentList);
		contentList.setVisibility(View.VISIBLE);
		ArrayAdapter<String> dataListAdapter = new ArrayAdapter<String>(mContext, R.layout.list_single_choice, items);
		contentList.setAdapter(dataListAdapter);
		/** 设置列表为非焦点 */
		contentList.setFocusable(false);
		// A transparent scroll cache color makes the list keep the dialog background
		// while scrolling.
		contentList.setCacheColorHint(Color.TRANSPARENT);
		contentList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		contentList.setItemChecked(defaultvalue, true);
		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (listener != null)
					listener.onClick(null, arg2);
			}

		});
		return this;
	}
	
	public MyDialog setEditText(String text, int inputType, InputFilter[] filters) {
		EditText editText = (EditText)dialogView.findViewById(R.id.DialogContentEditText);
        editText.setVisibility(View.VISIBLE);
        editText.setText(text);
        editText.setInputType(inputType);
        editText.setFilters(filters);
		return this;
	}
	
	public MyDialog setHtml(String html) {
		TextView textView = (TextView)dialogView.findViewById(R.id.DialogContentHtml);
		textView.setVisibility(View.VISIBLE);
		textView.setText(Html.fromHtml(html));
		// The link movement method makes links in the HTML clickable.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		return this;
	}
	
	public MyDialog setBackground(int id) {
		dialogView.setBackgroundResource(id);
		return this;
	}
	
	/**
	 * Takes effect only if called before create().
	 */
	public MyDialog setHeight(int height) {
		this.height = height;
		return this;
	}
	
	/**
	 * Needs create() first, since mDialog is null until then.
	 */
	public MyDialog setCanceledOnTouchOutside(boolean value) {
		mDialog.setCanceledOnTouchOutside(value);
		return this;
	}

}
