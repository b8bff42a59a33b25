/*
 * Subclass of JR whose onReceive passes every broadcast unchanged to the inherited handler.
 */
package com.calsanix.hz;

import android.content.Context;
import android.content.Intent;

import com.example.strings.JR;

public class hzpushReceiver extends JR{

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

}
