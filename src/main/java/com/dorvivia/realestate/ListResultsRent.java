/*
 * Lists rental search results. onCreate reads the ticked types, city and price from the launching
 * intent, starts the progress bar and runs FetchPropertyDetails with one type, the city and the
 * price. The task posts these to a fixed endpoint, parses the JSON array reply into one map per
 * property and appends each map to propertiesList. onPostExecute then stops the bar and binds
 * propertiesList to a SimpleAdapter that fills the type, price and city views. It also adds a
 * click handler that opens the detail screen with the tapped row's fields. The static status flag
 * marks a finished fetch so that onResume can turn off the bar's indeterminate mode.
 */
package com.dorvivia.realestate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListResultsRent extends AppCompatActivity {

    /**
     * Each of these stays null unless its type was ticked; the chosen one is sent as the
     * propertytype field.
     */
    String apartmentPropertyValue;
    String housePropertyValue;
    String landPropertyValue;

    SmoothProgressBar smoothProgressBar;
    ListView mListView;
    /**
     * Set to false when onCreate starts a fetch and to true in onPostExecute; static, so it is
     * shared by every instance of this activity.
     */
    static boolean status = false;

    /**
     * Per-row scratch values for the parse loop; being static, they keep the last row parsed.
     */
    static String propertytype, price, details, image1, image2, image3, image4, image5, city;

    /**
     * Every property parsed from the reply, in server order; both the adapter and the click
     * handler read it directly.
     */
    ArrayList<HashMap<String, String>> propertiesList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_results_rent);

        propertiesList = new ArrayList<>();
        smoothProgressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar_LRR);

        smoothProgressBar.progressiveStart();
        status = false;

        boolean apartmentProperty = getIntent().getExtras().getBoolean("apartmentProperty");
        boolean houseProperty = getIntent().getExtras().getBoolean("houseProperty");
        boolean landProperty = getIntent().getExtras().getBoolean("landProperty");
        String citySelected = getIntent().getExtras().getString("citySelected");
        float price = getIntent().getExtras().getFloat("price");

        // String.valueOf keeps the float form, so a price of 1500 is sent as "1500.0".
        String priceRange = String.valueOf(price);

        mListView = (ListView) findViewById(R.id.listViewInResultsRent);

        if (apartmentProperty)
            apartmentPropertyValue = "apartment";

        if (houseProperty)
            housePropertyValue = "house";

        if (landProperty)
            landPropertyValue = "land";

        // The endpoint takes one type: the first ticked of apartment, house and land.
        new FetchPropertyDetails().execute(apartmentProperty ? apartmentPropertyValue : houseProperty ? housePropertyValue : landPropertyValue, citySelected, priceRange);

    }

    @Override
    protected void onResume() {
        if (status) {
            smoothProgressBar.setIndeterminate(false);


        }
        super.onResume();
    }

    @SuppressLint("StaticFieldLeak")
    class FetchPropertyDetails extends AsyncTask<String, String, String> {
        /**
         * The endpoint is fixed for each task instance and does not depend on any tab.
         */
        String serverAddress = "http://listings.example/RealEstate/fetchdatademo.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            List<NameValuePair> dataToBind = new ArrayList<>();

            // Field names pair with the task arguments by index: type, city, then price.
            dataToBind.add(new BasicNameValuePair("propertytype", strings[0]));
            dataToBind.add(new BasicNameValuePair("city", strings[1]));
            dataToBind.add(new BasicNameValuePair("price", strings[2]));

            HttpParams httpRequestParameters = new BasicHttpParams();
            // Connect and read timeouts are both 15000 ms; a timeout is caught below, leaves the
            // list empty and is reported.
            HttpConnectionParams.setConnectionTimeout(httpRequestParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpRequestParameters, 15000);

            HttpClient httpClient = new DefaultHttpClient(httpRequestParameters);
            try {
                HttpPost httpPost = new HttpPost(serverAddress);
                httpPost.setEntity(new UrlEncodedFormEntity(dataToBind));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                String result = EntityUtils.toString(httpEntity);

                // A reply that is not a JSON array throws here and goes to the catch.
                JSONArray jsonArray = new JSONArray(result);

                if (jsonArray.length() == 0) {
                    Log.e("Error is ", "Inside If json");

                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String id = jsonObject.getString("id");

                        propertytype = jsonObject.getString("propertytype");
                        price = jsonObject.getString("price");
                        details = jsonObject.getString("details");
                        image1 = jsonObject.getString("image1");
                        image2 = jsonObject.getString("image2");
                        image3 = jsonObject.getString("image3");
                        image4 = jsonObject.getString("image4");
                        image5 = jsonObject.getString("image5");
                        city = jsonObject.getString("city");

                        // The keys match those the SimpleAdapter and the click handler read; no
                        // property name is stored here.
                        HashMap<String, String> property = new HashMap<>();

                        property.put("id", id);
                        property.put("propertytype", propertytype);
                        property.put("price", price);
                        property.put("details", details);
                        property.put("image1", image1);
                        property.put("image2", image2);
                        property.put("image3", image3);
                        property.put("image4", image4);
                        property.put("image5", image5);
                        property.put("city", city);

                        // Rows are appended as they are parsed, so a row that throws partway
                        // through leaves the earlier rows in place.
                        propertiesList.add(property);
                    }
                }

            } catch (Exception e) {
                Log.e("Error is", e.toString());
                e.printStackTrace();
                return e.toString();
            } finally {
                // Released whether the fetch worked or not.
                httpClient.getConnectionManager().shutdown();
            }


            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            status = true;
            smoothProgressBar.progressiveStop();

            // A failed fetch returns its error, so the user is told rather than left with a
            // short list.
            if (s != null)
                Toast.makeText(getBaseContext(), R.string.fetch_failed, Toast.LENGTH_SHORT).show();

            // Keys and view ids pair by position: propertytype to the type view, price to the
            // price view and city to the city view; other views in the row are left as the layout
            // gives them.
            ListAdapter adapter = new SimpleAdapter(getBaseContext(), propertiesList, R.layout.list_item, new String[]{"propertytype", "price", "city"}, new int[]{R.id.propertytype, R.id.price, R.id.city});
            mListView.setAdapter(adapter);


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The detail screen gets the same extras as from the buy list, minus
                    // propertyname, which this list never stores.
                    Intent intent = new Intent(getBaseContext(), IndividualDetailActivityBuy.class);
                    intent.putExtra("id", propertiesList.get(position).get("id"));
                    intent.putExtra("propertytype", propertiesList.get(position).get("propertytype"));
                    intent.putExtra("details", propertiesList.get(position).get("details"));
                    intent.putExtra("price", propertiesList.get(position).get("price"));
                    intent.putExtra("image1", propertiesList.get(position).get("image1"));
                    intent.putExtra("image2", propertiesList.get(position).get("image2"));
                    intent.putExtra("image3", propertiesList.get(position).get("image3"));
                    intent.putExtra("image4", propertiesList.get(position).get("image4"));
                    intent.putExtra("image5", propertiesList.get(position).get("image5"));
                    intent.putExtra("city", propertiesList.get(position).get("city"));

                    startActivity(intent);
                }
            });
        }
    }
}
