/*
 * Surface view that passes its holder and new size to the owning BasePlayer on each surface
 * change. When the surface is destroyed it reports a null holder with zero size, and creation
 * alone reports nothing.
 */
package com.belnovio.scd;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VoutSurfaceView extends SurfaceView implements SurfaceHolder.Callback{
	SurfaceHolder holder;
	private BasePlayer _owner_player;
	public VoutSurfaceView(Context context, BasePlayer player) {
		super(context);
		 
		holder = getHolder();
		holder.addCallback(this);
		_owner_player = player;
	}
 
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if(_owner_player != null){
			_owner_player.OnSurfaceChange(holder,width,height);
		}
	}
 
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if(_owner_player != null){
			_owner_player.OnSurfaceChange(null, 0, 0);
		}
	}
}
