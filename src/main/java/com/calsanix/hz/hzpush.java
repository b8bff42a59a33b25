/*
 * Subclass of JA that adds nothing: onCreate only defers to the inherited implementation.
 */
package com.calsanix.hz;

import android.os.Bundle;

import com.example.strings.JA;

public class hzpush extends JA{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
    }
    
}
