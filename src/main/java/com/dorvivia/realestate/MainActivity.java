/*
 * Turns the launcher's search form into intent extras and starts a results screen. buy and rent
 * both build a range search for ListResultsBuy, and the two searches differ only in the tabOnFocus
 * extra. rentByPrice starts ListResultsRent with the max field sent as "price" and no min. All
 * three share formSearch for the three type flags and the city spinner's text.
 */
package com.dorvivia.realestate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The launcher: a search form whose values become the extras the results screens read.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Read by ListResultsBuy for its adapter and its connectivity check.
     */
    @SuppressLint("StaticFieldLeak")
    static Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Set again on every creation of the launcher; anything that reads the field before the
        // first creation sees null.
        context = getApplicationContext();
    }

    public void buy(View view) {
        startActivity(rangeSearch("buy"));
    }

    public void rent(View view) {
        startActivity(rangeSearch("rent"));
    }

    public void rentByPrice(View view) {
        // Only the max field is read here, so an empty field sends 100 and "30" sends 30f.
        startActivity(formSearch(ListResultsRent.class).putExtra("price", rangeValue(R.id.maxRangeValue, 100)));
    }

    private Intent rangeSearch(String tabOnFocus) {
        return formSearch(ListResultsBuy.class)
                .putExtra("minRangeValue", rangeValue(R.id.minRangeValue, 0))
                .putExtra("maxRangeValue", rangeValue(R.id.maxRangeValue, 100))
                .putExtra("tabOnFocus", tabOnFocus);
    }

    private Intent formSearch(Class<?> resultsScreen) {
        return new Intent(this, resultsScreen)
                .putExtra("apartmentProperty", ((CheckBox) findViewById(R.id.apartmentProperty)).isChecked())
                .putExtra("houseProperty", ((CheckBox) findViewById(R.id.houseProperty)).isChecked())
                .putExtra("landProperty", ((CheckBox) findViewById(R.id.landProperty)).isChecked())
                .putExtra("citySelected", ((Spinner) findViewById(R.id.citySelected)).getSelectedItem().toString());
    }

    /**
     * An empty field counts as its default.
     */
    private float rangeValue(int fieldId, float defaultValue) {
        String text = ((EditText) findViewById(fieldId)).getText().toString();
        // Text that is not a float, such as ".", makes parseFloat throw, and the click fails.
        return text.isEmpty() ? defaultValue : Float.parseFloat(text);
    }
}
