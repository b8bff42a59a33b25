package com.belnovio.scd;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that cuts text running past its maximum line count and ends the last shown line
 * with an ellipsis, which TextView's own ellipsize does not do for several lines. The full text
 * is kept and cut again whenever the text, width or line settings change.
 */
public class EllipsizingTextView extends TextView {
	private final static String ELLIPSIS = "\u2026";

	// No field initializers: TextView's constructor calls the overrides below before they would
	// run, and an initializer would then wipe what was set.
	private CharSequence _fullText;
	private int _maxLines;
	private boolean _isStale;
	private boolean _programmaticChange;

	public EllipsizingTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void setMaxLines(int maxLines)
	{
		super.setMaxLines(maxLines);
		_maxLines = maxLines;
		_isStale = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (!_programmaticChange)
		{
			_fullText = text == null ? "" : text.toString();
			_isStale = true;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (w != oldw)
			_isStale = true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (_isStale)
			resetText();
		super.onDraw(canvas);
	}

	/**
	 * Shows the full text when it fits; otherwise the longest start of it that fits together with
	 * the ellipsis, cut at a word boundary where one is near.
	 */
	private void resetText()
	{
		_isStale = false;
		CharSequence fullText = _fullText == null ? "" : _fullText;
		String workingText = fullText.toString();
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		if (_maxLines > 0 && width > 0)
		{
			Layout layout = createWorkingLayout(workingText, width);
			if (layout.getLineCount() > _maxLines)
			{
				workingText = workingText.substring(0, layout.getLineEnd(_maxLines - 1)).trim();
				while (workingText.length() > 0
						&& createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > _maxLines)
				{
					int lastSpace = workingText.lastIndexOf(' ');
					// Drops the last word, or a single character when the word is the whole line.
					if (lastSpace > 0 && workingText.length() - lastSpace < 20)
						workingText = workingText.substring(0, lastSpace).trim();
					else
						workingText = workingText.substring(0, workingText.length() - 1);
				}
				workingText = workingText + ELLIPSIS;
			}
		}
		if (!workingText.equals(getText().toString()))
		{
			_programmaticChange = true;
			try
			{
				setText(workingText);
			}
			finally
			{
				_programmaticChange = false;
			}
		}
	}

	private Layout createWorkingLayout(String text, int width)
	{
		return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), false);
	}
}
