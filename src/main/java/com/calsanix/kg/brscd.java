/*
 * Subclass of BR whose onReceive hands every intent unchanged to the inherited handler.
 */
package com.calsanix.kg;

import android.content.Context;
import android.content.Intent;

import com.kgbanner.BR;

public class brscd  extends BR {

	  @Override
	  public void onReceive(Context context, Intent intent) {
	      super.onReceive(context, intent);
	  }

}
