/*
 * Shows a status line with an optional spinner. Both constructors inflate the same layout into
 * this view and keep references to its progress bar and text. showText makes the whole view
 * visible and shows the spinner only while waiting.
 */
package com.belnovio.scd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class NetworkStatusView extends LinearLayout
{
	private ProgressBar _progressBar;
	private TextView _statusText;

	public NetworkStatusView(Context context)
	{
		super(context);
		
		// attachToRoot is true, so the layout's children become children of this LinearLayout and
		// findViewById can find them.
		LayoutInflater.from(context).inflate(R.layout.networkstatusview, this, true);
		_progressBar=(ProgressBar)findViewById(R.id.ProgressBar);
		_statusText=(TextView)findViewById(R.id.StatusText);
	}
	public NetworkStatusView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		LayoutInflater.from(context).inflate(R.layout.networkstatusview, this, true);
		_progressBar=(ProgressBar)findViewById(R.id.ProgressBar);
		_statusText=(TextView)findViewById(R.id.StatusText);
	}

	public void showText(String text,boolean isWaiting)
	{
		setVisibility(View.VISIBLE);
        if (isWaiting)
        {
    		_progressBar.setVisibility(View.VISIBLE); 
        }
		else
		{
			// INVISIBLE rather than GONE keeps the text from shifting when the spinner hides.
			_progressBar.setVisibility(View.INVISIBLE);
		}
		_statusText.setText(text);
	}
	public boolean isWaiting()
	{
		// True only while both the view and its spinner are visible, so hiding the whole view also
		// ends waiting.
		return (getVisibility() == View.VISIBLE && _progressBar.getVisibility() == View.VISIBLE);
	}
}
