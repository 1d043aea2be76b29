package com.jalroria.aios.sdk.storekit;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The store account login. The user enters the store account's openID and token; they are handed
 * to the payment queue, which sends them with every request (the store server checks them), and
 * the screen closes. Leaving with back hands over nothing.
 */
public class LoginActivity extends Activity {
    private EditText mOpenID;
    private EditText mToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText("Store account login");
        mOpenID = new EditText(this);
        mOpenID.setSingleLine(true);
        mOpenID.setHint("openID");
        mToken = new EditText(this);
        mToken.setSingleLine(true);
        mToken.setHint("token");
        // Only the token is masked; the openID stays readable.
        mToken.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button login = new Button(this);
        login.setText("Login");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String openID = mOpenID.getText().toString();
                String token = mToken.getText().toString();
                // Both fields are required. If either is empty, the screen stays open and nothing
                // is handed over.
                if (openID.equals("") || token.equals("")) {
                    return;
                }
                // The credentials reach the queue before finish(), so they are in place by the
                // time the screen closes.
                TFPaymentQueue.GetPaymentQueue(LoginActivity.this).setToken(token, openID);
                finish();
            }
        });

        layout.addView(title);
        layout.addView(mOpenID);
        layout.addView(mToken);
        layout.addView(login);
        setContentView(layout);
    }
}
