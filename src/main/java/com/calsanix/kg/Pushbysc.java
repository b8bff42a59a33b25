/*
 * Subclass of MainActivity whose onCreate simply defers to the inherited implementation.
 */
package com.calsanix.kg;

import android.os.Bundle;

import com.kvh1.kg.p.MainActivity;

public class Pushbysc extends MainActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
  }
}
