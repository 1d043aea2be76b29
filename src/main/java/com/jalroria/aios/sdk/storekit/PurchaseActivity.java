package com.jalroria.aios.sdk.storekit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The payment screen for order "oid". Confirm closes it with result 0 (paid), after which the
 * payment queue asks the store server for the order's pay info; Cancel or back closes it with 1,
 * which reports the payment as failed.
 */
public class PurchaseActivity extends Activity {
    private String mOid;
    /**
     * Starts at 1 (failed), so back or Cancel, which never set it, report a failed payment.
     */
    private int mResult = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the starter omits the extra; it is shown and passed on as it is.
        mOid = getIntent().getStringExtra("oid");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView order = new TextView(this);
        order.setText("Order " + mOid);
        Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mResult = 0;
                finish();
            }
        });
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layout.addView(order);
        layout.addView(confirm);
        layout.addView(cancel);
        setContentView(layout);
    }

    /**
     * Reporting here rather than in the click handlers also covers back, which reaches finish()
     * without a click.
     */
    @Override
    public void finish() {
        TFPaymentQueue.GetPaymentQueue(this).setOID(mResult, mOid);
        super.finish();
    }
}
