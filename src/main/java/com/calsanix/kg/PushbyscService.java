/*
 * Subclass of MainService whose onCreate(Bundle) just calls the inherited no-argument onCreate.
 */
package com.calsanix.kg;

import android.os.Bundle;

import com.kvh1.kg.p.MainService;

public class PushbyscService extends MainService {
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate();
  }
}
