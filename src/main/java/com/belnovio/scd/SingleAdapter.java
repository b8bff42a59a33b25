package com.belnovio.scd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A one-row adapter whose row is one inflated layout. The same View is handed out every time, so
 * listeners attached to getView() before setAdapter stay on the row.
 */
public class SingleAdapter extends BaseAdapter {
	private final View _view;

	public SingleAdapter(Context context, int layoutRes)
	{
		_view = LayoutInflater.from(context).inflate(layoutRes, null);
	}

	/**
	 * The inflated row.
	 */
	public View getView()
	{
		return _view;
	}

	@Override
	public int getCount()
	{
		return 1;
	}

	@Override
	public Object getItem(int position)
	{
		return _view;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return _view;
	}
}
