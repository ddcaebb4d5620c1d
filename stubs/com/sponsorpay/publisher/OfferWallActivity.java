// Stand-in for the SponsorPay SDK's offer wall screen (the SDK and its offers cannot be had here):
// it shows the currency name it was given and one button that closes it with a result.
package com.sponsorpay.publisher;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OfferWallActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView currencyName = new TextView(this);
        currencyName.setText(getIntent().getStringExtra("currency.name"));
        layout.addView(currencyName);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
