/*
 * Subclass of MDActivity whose onCreate simply defers to the inherited implementation.
 */
package com.calsanix.kg;

import android.os.Bundle;

import com.kgmedia.MDActivity;

public class Mdatscd extends MDActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
  }
}
