package com.dorvivia.realestate;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * The detail screen both result lists open: shows the tapped property's values from the intent
 * extras; a value that isn't sent shows empty.
 */
public class IndividualDetailActivityBuy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById finds nothing.
        // getStringExtra gives null for a key the caller didn't send, and setText(null) shows
        // empty.
        setContentView(R.layout.activity_individual_detail_buy);

        ((TextView) findViewById(R.id.propertyname)).setText(getIntent().getStringExtra("propertyname"));
        ((TextView) findViewById(R.id.propertytype)).setText(getIntent().getStringExtra("propertytype"));
        ((TextView) findViewById(R.id.city)).setText(getIntent().getStringExtra("city"));
        ((TextView) findViewById(R.id.price)).setText(getIntent().getStringExtra("price"));
        ((TextView) findViewById(R.id.details)).setText(getIntent().getStringExtra("details"));
    }
}
