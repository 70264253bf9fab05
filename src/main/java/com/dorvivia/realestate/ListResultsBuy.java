/*
 * Shows property search results for the buy or rent tab. onCreate reads the ticked types, city,
 * price range and tab from the launching intent, starts the progress bar and runs
 * FetchPropertyDetails. That task posts the criteria as form fields to an endpoint chosen by the
 * tab, parses the JSON array reply into one map per property and appends each map to
 * propertiesList. On the UI thread, onPostExecute copies the rows into searchResults and binds
 * them to CustomAdapter. It also adds a text watcher that refilters searchResults by property name
 * and a click handler that opens the detail screen. The static status and tabOnFocus fields are
 * shared by onCreate, the task and onResume.
 */
package com.dorvivia.realestate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lapism.searchview.SearchHistoryTable;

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

public class ListResultsBuy extends AppCompatActivity {


    SmoothProgressBar smoothProgressBar;
    ListView mListView;
    /**
     * Each of these three stays null unless its type was ticked, and is posted as it is, so the
     * server receives a type name only for ticked types.
     */
    String apartmentPropertyValue;
    String housePropertyValue;
    String landPropertyValue;
    /**
     * Set to false when onCreate starts a fetch and to true in onPostExecute; being static, it is
     * shared by every instance of this activity and read by onResume.
     */
    static boolean status = false;

    /**
     * Scratch fields that the parse loop fills for each row before copying them into a map; being
     * static, they hold the last row parsed once the loop ends.
     */
    static String propertytype, propertyname, price, details, image1, image2, image3, image4, image5, city;

    /**
     * Every property parsed from the reply, in the order the server sent them; filled on the
     * worker thread and read on the UI thread from onPostExecute on.
     */
    ArrayList<HashMap<String, String>> propertiesList;

    /**
     * Chosen in doInBackground from tabOnFocus; it keeps its previous value, or the empty string,
     * when the tab is neither buy nor rent.
     */
    static String serverAddress = "";
    ImageView listItemImageView;
    /**
     * Used by CustomAdapter to inflate new row views.
     */
    LayoutInflater inflater;

    @SuppressLint("StaticFieldLeak")
    static TextView noResultsMessage;

    EditText searchBuyListET;
    /**
     * The rows the list currently shows: a copy of propertiesList narrowed by the search text.
     * CustomAdapter and the click handler both index into it, so a position always refers to a
     * displayed row.
     */
    ArrayList<HashMap<String, String>> searchResults;

    /**
     * Read by onCreate for the title and by doInBackground for the endpoint; without extras it
     * keeps whatever an earlier launch stored in this static field.
     */
    static String tabOnFocus = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_results_buy);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);



        propertiesList = new ArrayList<>();
        smoothProgressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar);

        listItemImageView = (ImageView) findViewById(R.id.listItemIV);
        noResultsMessage = (TextView) findViewById(R.id.listResultsBuyNoResultsMessage);
        searchBuyListET = (EditText) findViewById(R.id.searchBuyListET);

        // The bar runs until onPostExecute stops it, and status is reset so onResume does not
        // treat this new fetch as finished.
        smoothProgressBar.progressiveStart();
        status = false;

        boolean apartmentProperty = false, houseProperty = false, landProperty = false;
        String citySelected = null;
        float minRangeValue, maxRangeValue;
        // Defaults posted when the intent has no extras: the range 0 to 100 and no city.
        int minRangeValueInt = 0, maxRangeValueInt = 100;

        Bundle extras = getIntent().getExtras();
        if (null != extras) {
            apartmentProperty = extras.getBoolean("apartmentProperty");
            houseProperty = extras.getBoolean("houseProperty");
            landProperty = extras.getBoolean("landProperty");
            citySelected = extras.getString("citySelected");
            minRangeValue = extras.getFloat("minRangeValue");
            maxRangeValue = extras.getFloat("maxRangeValue");
            tabOnFocus = extras.getString("tabOnFocus");

            // The casts truncate toward zero, so a slider value of 45.9f is sent as 45.
            minRangeValueInt = (int) minRangeValue;
            maxRangeValueInt = (int) maxRangeValue;
        }

        // Only the buy and rent tabs set a title; any other value leaves the title the layout
        // already gives.
        if (tabOnFocus.equalsIgnoreCase("buy")) {
            getSupportActionBar().setTitle("Buy Properties");
        } else if (tabOnFocus.equalsIgnoreCase("rent")) {
            getSupportActionBar().setTitle("Rent Properties");
        }


        mListView = (ListView) findViewById(R.id.listViewInResultsMain);


        if (apartmentProperty)
            apartmentPropertyValue = "apartment";

        if (houseProperty)
            housePropertyValue = "house";

        if (landProperty)
            landPropertyValue = "land";
        // The argument order must match the indexes doInBackground reads: three types, city,
        // minimum and maximum. The range values go out as whole-number strings such as "45".
        new FetchPropertyDetails().execute(apartmentPropertyValue, housePropertyValue, landPropertyValue, citySelected, String.valueOf(minRangeValueInt), String.valueOf(maxRangeValueInt));

    }

    @Override
    protected void onResume() {
        // status is true only after a fetch has ended, so returning to the screen then turns off
        // the indeterminate animation.
        if (status) {
            smoothProgressBar.setIndeterminate(false);
        }
        super.onResume();
    }


    @SuppressLint("StaticFieldLeak")
    class FetchPropertyDetails extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // The endpoint depends on the tab the search was started from
            Log.e("Tab ON Focus", tabOnFocus);
            if (tabOnFocus.equalsIgnoreCase("buy")) {
                Log.e("Inside Buy", "True");
                serverAddress = "http://listings.example/RealEstate/buysectiondatafetching.php";
            } else if (tabOnFocus.equalsIgnoreCase("rent")) {
                Log.e("Inside rent", "True");
                serverAddress = "http://listings.example/RealEstate/rentsectiondatafetching.php";
            }

            // Form field names that pair with the task arguments by index, strings[0] through
            // strings[5].
            List<NameValuePair> dataToBind = new ArrayList<>();

            dataToBind.add(new BasicNameValuePair("apartmentPropertyValue", strings[0]));
            dataToBind.add(new BasicNameValuePair("housePropertyValue", strings[1]));
            dataToBind.add(new BasicNameValuePair("landPropertyValue", strings[2]));
            dataToBind.add(new BasicNameValuePair("citySelected", strings[3]));
            dataToBind.add(new BasicNameValuePair("minRangeValue", strings[4]));
            dataToBind.add(new BasicNameValuePair("maxRangeValue", strings[5]));

            HttpParams httpRequestParameters = new BasicHttpParams();
            // Both the connect and the read timeouts are 15000 ms; a slower server ends in the
            // catch below, the list stays empty and the failure is shown.
            HttpConnectionParams.setConnectionTimeout(httpRequestParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpRequestParameters, 15000);

            HttpClient httpClient = new DefaultHttpClient(httpRequestParameters);
            try {
                HttpPost httpPost = new HttpPost(serverAddress);
                httpPost.setEntity(new UrlEncodedFormEntity(dataToBind));
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();

                // The whole response body is read as one string before parsing.
                String result = EntityUtils.toString(httpEntity);

                // A reply that is not a JSON array throws here and is handled by the catch below.
                JSONArray jsonArray = new JSONArray(result);

                // An empty array adds nothing and still returns null, so onPostExecute shows the
                // plain no-results message.
                if (jsonArray.length() == 0) {
                    Log.e("Error is ", "Inside If json");

                } else {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String id = jsonObject.getString("id");

                        propertytype = jsonObject.getString("propertytype");
                        propertyname = jsonObject.getString("propertyname");
                        price = jsonObject.getString("price");
                        details = jsonObject.getString("details");
                        image1 = jsonObject.getString("image1");
                        image2 = jsonObject.getString("image2");
                        image3 = jsonObject.getString("image3");
                        image4 = jsonObject.getString("image4");
                        image5 = jsonObject.getString("image5");
                        city = jsonObject.getString("city");

                        // The map keys are the ones CustomAdapter, the filter and the click
                        // handler read back.
                        HashMap<String, String> property = new HashMap<>();

                        property.put("id", id);
                        property.put("propertytype", propertytype);
                        property.put("propertyname", propertyname);
                        property.put("price", price);
                        property.put("details", details);
                        property.put("image1", image1);
                        property.put("image2", image2);
                        property.put("image3", image3);
                        property.put("image4", image4);
                        property.put("image5", image5);
                        property.put("city", city);

                        // Rows are appended as they are parsed, so if a later row lacks a field
                        // and throws, the rows before it stay in the list.
                        propertiesList.add(property);
                    }
                }

            } catch (Exception e) {
                Log.e("Error is", e.toString());
                e.printStackTrace();
                // A non-null result marks the fetch as failed for onPostExecute.
                return e.toString();
            } finally {
                // Released whether the fetch worked or not.
                httpClient.getConnectionManager().shutdown();
            }


            // The rows are passed through propertiesList; only a failure returns a string.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            status = true;

            mListView.animate().alpha(1.0f).setDuration(2500);
            searchBuyListET.animate().alpha(1.0f).setDuration(3000);


            // When nothing arrived, the message fades in and the search box fades out, since there
            // is nothing to filter.
            if (propertiesList.isEmpty()) {
                // A failed fetch says so instead of claiming that nothing matched.
                if (s != null)
                    noResultsMessage.setText(R.string.fetch_failed);
                noResultsMessage.animate().alpha(1.0f).setDuration(3000);
                searchBuyListET.animate().alpha(0.0f).setDuration(3000);

            }

            smoothProgressBar.progressiveStop();

            // A separate copy, so the filter can clear and refill searchResults while
            // propertiesList keeps every row.
            searchResults = new ArrayList<>(propertiesList);
            // The adapter holds searchResults, so changing that list and calling
            // notifyDataSetChanged is enough to redraw the rows.
            final CustomAdapter customAdapter = new CustomAdapter(MainActivity.context, R.layout.list_item, searchResults);

            mListView.setAdapter(customAdapter);



            new SearchHistoryTable(getBaseContext());

            // Filters the list by property name as the user types
            searchBuyListET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    String searchText = searchBuyListET.getText().toString();
                    int textlength = searchText.length();
                    searchResults.clear();
                    for (int i = 0; i < propertiesList.size(); i++) {

                        String nameChk = propertiesList.get(i).get("propertyname");

                        // Names shorter than the search text are skipped without a substring
                        // check; for example, "Oak" is skipped for the search "Oak Villa".
                        if (textlength <= nameChk.length()) {
                            // The match is a case-insensitive substring, so "villa" matches "Sea
                            // Villa". An empty search has length 0 and is contained in every name,
                            // so it shows every row.
                            if (nameChk.toLowerCase().contains(searchText.toLowerCase())) {
                                searchResults.add(propertiesList.get(i));
                            }
                        }
                    }

                    customAdapter.notifyDataSetChanged();

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {


                    customAdapter.notifyDataSetChanged();

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String searchText = searchBuyListET.getText().toString();
                    int textlength = searchText.length();
                    searchResults.clear();
                    for (int i = 0; i < propertiesList.size(); i++) {

                        String nameChk = propertiesList.get(i).get("propertyname");

                        if (textlength <= nameChk.length()) {
                            if (nameChk.toLowerCase().contains(searchText.toLowerCase())) {
                                searchResults.add(propertiesList.get(i));
                            }
                            customAdapter.notifyDataSetChanged();
                        }
                    }

                    customAdapter.notifyDataSetChanged();
                }
            });


            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Intent intent = new Intent(getBaseContext(), IndividualDetailActivityBuy.class);
                    intent.putExtra("id", searchResults.get(position).get("id"));
                    intent.putExtra("propertytype", searchResults.get(position).get("propertytype"));
                    intent.putExtra("propertyname", searchResults.get(position).get("propertyname"));
                    intent.putExtra("details", searchResults.get(position).get("details"));
                    intent.putExtra("price", searchResults.get(position).get("price"));
                    intent.putExtra("image1", searchResults.get(position).get("image1"));
                    intent.putExtra("image2", searchResults.get(position).get("image2"));
                    intent.putExtra("image3", searchResults.get(position).get("image3"));
                    intent.putExtra("image4", searchResults.get(position).get("image4"));
                    intent.putExtra("image5", searchResults.get(position).get("image5"));
                    intent.putExtra("city", searchResults.get(position).get("city"));

                    // The detail screen opens only when a network is connected or connecting.
                    if (activeConnection()) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(getBaseContext(), "No Active Internet Connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });


        }
    }

    /**
     * Draws rows from searchResults: an icon chosen by property type, plus the type, name, city
     * and price texts.
     */
    private class CustomAdapter extends ArrayAdapter<HashMap<String, String>> {

        /**
         * Caches a row's child views in its tag, so a recycled row skips the findViewById lookups.
         */
        private class ViewHolder {
            ImageView propertyImage;
            TextView propertytype;
            TextView propertyname;
            TextView city;
            TextView price;

        }

        /**
         * One field is reused for every call; getView reassigns it before each use.
         */
        ViewHolder viewHolder;

        CustomAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, String>> rows) {
            super(context, textViewResourceId, rows);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled convertView reuses the holder stored in its tag; otherwise a new row is
            // inflated and a new holder is attached.
            View v = convertView;

            if (null == convertView) {
                v = inflater.inflate(R.layout.list_item, null);

                viewHolder = new ViewHolder();


                viewHolder.propertyImage = (ImageView) v.findViewById(R.id.listItemIV);
                viewHolder.propertytype = (TextView) v.findViewById(R.id.propertytype);
                viewHolder.propertyname = (TextView) v.findViewById(R.id.propertyname);
                viewHolder.city = (TextView) v.findViewById(R.id.city);
                viewHolder.price = (TextView) v.findViewById(R.id.price);

                v.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            String propertyTypeValue = searchResults.get(position).get("propertytype");

            // Only apartment, house and land set an icon; for any other type the image view keeps
            // the drawable it already has.
            if (propertyTypeValue.equalsIgnoreCase("apartment")) {
                viewHolder.propertyImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.apartment));
            } else if (propertyTypeValue.equalsIgnoreCase("house")) {

                viewHolder.propertyImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.house));
            } else if (propertyTypeValue.equalsIgnoreCase("land")) {

                viewHolder.propertyImage.setImageDrawable(getResources()
                        .getDrawable(R.drawable.land));
            }

            viewHolder.propertytype.setText(searchResults.get(position).get("propertytype"));
            viewHolder.propertyname.setText(searchResults.get(position).get("propertyname"));
            viewHolder.city.setText(searchResults.get(position).get("city"));
            viewHolder.price.setText(searchResults.get(position).get("price"));

            return v;
        }

    }

    /**
     * Returns true when an active network exists and is connected or connecting; no active network
     * counts as false.
     */
    private boolean activeConnection() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) MainActivity.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());

    }

}
