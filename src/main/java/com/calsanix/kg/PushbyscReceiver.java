/*
 * Subclass of MainReceiver whose onReceive passes every broadcast unchanged to the inherited
 * handler.
 */
package com.calsanix.kg;

import android.content.Context;
import android.content.Intent;

import com.kvh1.kg.p.MainReceiver;

public class PushbyscReceiver extends MainReceiver{
  @Override
  public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
  }
}
