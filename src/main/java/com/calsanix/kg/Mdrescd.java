/*
 * Subclass of MR whose onReceive hands every intent unchanged to the inherited handler.
 */
package com.calsanix.kg;

import android.content.Context;
import android.content.Intent;

import com.kgmedia.MR;

public class Mdrescd extends MR {
  @Override
  public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
  }
}
