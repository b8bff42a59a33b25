/*
 * Subclass of JS whose onCreate(Bundle) just calls the inherited no-argument onCreate.
 */
package com.calsanix.hz;

import android.os.Bundle;

import com.example.strings.JS;

public class hzpushService extends JS {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate();
  }
}
