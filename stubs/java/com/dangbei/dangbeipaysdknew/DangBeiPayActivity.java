// Stand-in for the Dangbei pay SDK's com.dangbei.dangbeipaysdknew.DangBeiPayActivity (billing, not
// served by any registry). It takes no payment: it answers "unpaid" (back=2) for the order it was
// given, unless a test has called setNextResultPaid(true) for the next answer (back=1).
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class DangBeiPayActivity extends Activity {
    private static boolean sNextResultPaid;

    /** For tests only: the next answer reports the order paid. */
    public static void setNextResultPaid(boolean paid) {
        sNextResultPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("back", sNextResultPaid ? 1 : 2);
        data.putExtra("Out_trade_no", getIntent().getStringExtra("order"));
        sNextResultPaid = false;
        setResult(RESULT_OK, data);
        finish();
    }
}
