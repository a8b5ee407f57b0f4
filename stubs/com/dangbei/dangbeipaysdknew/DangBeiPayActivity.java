/*
 * Stand-in for the DangBei pay SDK's pay screen (a billing service, not rebuilt):
 * it always answers unpaid (RESULT_OK with back 2) and finishes at once.
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("back", 2));
        finish();
    }
}
