package com.dorvivia.realestate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs each job from the launcher, the way a user does, against the listing server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Shared by every test in the class and ended in stopListingServer.
     */
    private static Process listingServer;
    /**
     * JUnit makes a new instance per test, so each test gets an empty queue of its own.
     */
    private final PausedExecutorService background = new PausedExecutorService();

    @BeforeClass
    public static void startListingServer() throws Exception {
        // This runs the source file with the same JDK that runs the tests, and relative paths need
        // the project root as working directory; server output and errors both go to the log.
        listingServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ListingServer.java")
                .redirectOutput(new File("target/listing-server.log")).redirectErrorStream(true).start();
        // The loop makes up to 301 connection attempts 100 ms apart, about 30 seconds in all. It
        // rethrows the last connection error at once if the process has already exited, for
        // example when port 80 can't be bound.
        for (int tries = 0; ; tries++) {
            // A successful connect is enough proof that the server is listening; the socket is
            // closed straight away.
            try (Socket ignored = new Socket("127.0.0.1", 80)) {
                return;
            } catch (Exception notYet) {
                if (tries == 300 || !listingServer.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopListingServer() {
        listingServer.destroy();
    }

    @Before
    public void runAsyncTasksOnDemand() {
        // This must run before any screen is built, so that any AsyncTask started during the test
        // waits in background until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /** The launcher with the form filled in; an empty price string leaves that field empty. */
    private MainActivity form(boolean apartment, boolean house, boolean land, int city, String min, String max) {
        // setup() drives the activity through create, start and resume, so the form's views exist
        // and MainActivity.context is set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) main.findViewById(R.id.apartmentProperty)).setChecked(apartment);
        ((CheckBox) main.findViewById(R.id.houseProperty)).setChecked(house);
        ((CheckBox) main.findViewById(R.id.landProperty)).setChecked(land);
        ((Spinner) main.findViewById(R.id.citySelected)).setSelection(city);
        ((EditText) main.findViewById(R.id.minRangeValue)).setText(min);
        ((EditText) main.findViewById(R.id.maxRangeValue)).setText(max);
        return main;
    }

    /** Presses a button of the form and builds the screen it starts, fetch finished. */
    private <T extends android.app.Activity> T press(MainActivity main, int button, Class<T> screen) {
        // The click runs the button's onClick handler; Robolectric records the startActivity call
        // instead of launching anything.
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built first so that its creation queues the fetch. runAll then runs that
        // work, and idling the main looper delivers the results and any delayed UI updates within
        // 3 simulated seconds.
        T results = Robolectric.buildActivity(screen, intent).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return results;
    }

    /** Each row as the list binds it: icon resource, then the texts of the given views. */
    private static List<String> rows(ListView list, int... textIds) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = adapter.getView(i, null, list);
            StringBuilder texts = new StringBuilder();
            // The icon is reported by its resource entry name, such as "apartment" or
            // "darker_gray", so a row reads like "house|house|Green Villa|Mumbai|80".
            int icon = shadowOf(((ImageView) row.findViewById(R.id.listItemIV)).getDrawable()).getCreatedFromResId();
            texts.append(row.getResources().getResourceEntryName(icon));
            for (int id : textIds) {
                texts.append('|').append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(texts.toString());
        }
        return rows;
    }

    private static List<String> buyRows(ListResultsBuy results) {
        return rows(results.mListView, R.id.propertytype, R.id.propertyname, R.id.city, R.id.price);
    }

    /** The detail screen that a tapped row opened: name, type, city, price and details shown. */
    private static List<String> openedDetails(android.app.Activity results) {
        // getNextStartedActivity takes the intent off the recorded queue, so each call sees the
        // next start after the last one checked.
        IndividualDetailActivityBuy detail = Robolectric.buildActivity(IndividualDetailActivityBuy.class,
                shadowOf(results).getNextStartedActivity()).setup().get();
        List<String> shown = new ArrayList<>();
        for (int id : new int[]{R.id.propertyname, R.id.propertytype, R.id.city, R.id.price, R.id.details}) {
            shown.add(((TextView) detail.findViewById(id)).getText().toString());
        }
        return shown;
    }

    @Test
    public void startFormHandsItsValuesToTheResults() {
        MainActivity main = form(true, false, true, 1, "12.5", "");
        assertEquals(main.getApplicationContext(), MainActivity.context);

        main.findViewById(R.id.buyButton).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(ListResultsBuy.class.getName(), buy.getComponent().getClassName());
        // Sorting the keys through a TreeSet makes the check independent of put order, and the
        // exact list shows that no other extras are sent.
        assertEquals(Arrays.asList("apartmentProperty", "citySelected", "houseProperty", "landProperty",
                "maxRangeValue", "minRangeValue", "tabOnFocus"), new ArrayList<>(new TreeSet<>(buy.getExtras().keySet())));
        assertEquals(true, buy.getBooleanExtra("apartmentProperty", false));
        assertEquals(false, buy.getBooleanExtra("houseProperty", true));
        assertEquals(true, buy.getBooleanExtra("landProperty", false));
        // Spinner index 1 is expected to read "Pune".
        assertEquals("Pune", buy.getStringExtra("citySelected"));
        assertEquals(12.5f, buy.getFloatExtra("minRangeValue", -1), 0);
        // The max field was left empty, so the default of 100 is sent.
        assertEquals(100f, buy.getFloatExtra("maxRangeValue", -1), 0);
        assertEquals("buy", buy.getStringExtra("tabOnFocus"));

        main.findViewById(R.id.rentButton).performClick();
        // The same filled form is sent again, and only the tab differs.
        assertEquals("rent", shadowOf(main).getNextStartedActivity().getStringExtra("tabOnFocus"));

        ((EditText) main.findViewById(R.id.maxRangeValue)).setText("30");
        main.findViewById(R.id.rentByPriceButton).performClick();
        Intent rentByPrice = shadowOf(main).getNextStartedActivity();
        assertEquals(ListResultsRent.class.getName(), rentByPrice.getComponent().getClassName());
        assertEquals(30f, rentByPrice.getFloatExtra("price", -1), 0);
        assertEquals("Pune", rentByPrice.getStringExtra("citySelected"));
    }

    @Test
    public void buyListsTheMatchingBuyRows() {
        // Apartment and house are ticked, the city is index 0 (Mumbai) and the range is 20.9 to
        // 80.
        ListResultsBuy results = press(form(true, true, false, 0, "20.9", "80"), R.id.buyButton, ListResultsBuy.class);

        assertEquals("Buy Properties", results.getSupportActionBar().getTitle());
        // Palm Residency is out of range, Riverside Plot is land in Pune, and City Studio is rented.
        assertEquals(Arrays.asList(
                "apartment|apartment|Sea View Apartment|Mumbai|45",
                "house|house|Green Villa|Mumbai|80",
                "apartment|apartment|Metro Heights|Mumbai|20"), buyRows(results));
        // A non-empty result keeps the list visible and the no-results message hidden, both
        // checked through alpha.
        assertEquals(1f, results.mListView.getAlpha(), 0);
        assertEquals(0f, ListResultsBuy.noResultsMessage.getAlpha(), 0);
    }

    @Test
    public void rentListsTheMatchingRentRows() {
        // With no box ticked any type matches; city index 3 is Bangalore and the range is 0 to 30,
        // all for the rent section.
        ListResultsBuy results = press(form(false, false, false, 3, "0", "30"), R.id.rentButton, ListResultsBuy.class);

        assertEquals("Rent Properties", results.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("apartment|apartment|Tech Park Suites|Bangalore|25"), buyRows(results));
    }

    @Test
    public void searchMatchingNothingShowsTheNoResultsMessage() {
        // Only land is ticked with city index 2, which nothing matches, so the list is empty.
        ListResultsBuy results = press(form(false, false, true, 2, "0", "100"), R.id.buyButton, ListResultsBuy.class);

        assertEquals(0, results.mListView.getAdapter().getCount());
        assertEquals(1f, ListResultsBuy.noResultsMessage.getAlpha(), 0);
        // With no rows, the search field is hidden as well as the list being empty.
        assertEquals(0f, results.searchBuyListET.getAlpha(), 0);
    }

    @Test
    public void typingFiltersByNameIgnoringCase() {
        ListResultsBuy results = press(form(false, false, false, 0, "0", "100"), R.id.buyButton, ListResultsBuy.class);

        // setText fires the list's text watcher; "HEIGHTS" matches "Metro Heights" regardless of
        // case, and clearing the text brings back all 3 rows.
        results.searchBuyListET.setText("HEIGHTS");
        assertEquals(Arrays.asList("apartment|apartment|Metro Heights|Mumbai|20"), buyRows(results));
        results.searchBuyListET.setText("");
        assertEquals(3, buyRows(results).size());
    }

    @Test
    public void tappingAFilteredRowOpensItsDetails() {
        ListResultsBuy results = press(form(false, false, false, 0, "0", "100"), R.id.buyButton, ListResultsBuy.class);
        results.searchBuyListET.setText("villa");

        // Position 0 is taken from the filtered list, so the tap opens Green Villa rather than the
        // first unfiltered row.
        results.mListView.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Green Villa", "house", "Mumbai", "80", "4 bedrooms with a garden"),
                openedDetails(results));
    }

    @Test
    public void tappingARowWithoutANetworkShowsAToast() {
        ListResultsBuy results = press(form(true, false, false, 0, "0", "100"), R.id.buyButton, ListResultsBuy.class);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the tap show a toast and start nothing.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        results.mListView.performItemClick(null, 0, 0);
        assertNull(shadowOf(results).getNextStartedActivity());
        assertEquals("No Active Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rentByPriceListsRentRowsAndOpensTheTappedOne() {
        // The empty min field is never sent by rentByPrice; the max of 40 becomes the price limit
        // for apartments in Mumbai.
        ListResultsRent results = press(form(true, false, false, 0, "", "40"), R.id.rentByPriceButton, ListResultsRent.class);

        ListView list = results.mListView;
        // Hill Bungalow is a house over the price; rows of this list keep the default image.
        assertEquals(Arrays.asList("darker_gray|apartment|Mumbai|15", "darker_gray|apartment|Mumbai|40"),
                rows(list, R.id.propertytype, R.id.city, R.id.price));

        // Position 1 is the row priced 40, which is listed because a price equal to the limit
        // still matches.
        list.performItemClick(null, 1, 0);
        // This list sends no name, so the detail screen shows none.
        assertEquals(Arrays.asList("", "apartment", "Mumbai", "40", "Open plan loft by the harbour"),
                openedDetails(results));

        // A house priced exactly 50 is listed under a limit of 50, so the bound is inclusive here
        // too.
        ListResultsRent houses = press(form(false, true, false, 0, "", "50"), R.id.rentByPriceButton, ListResultsRent.class);
        assertEquals(Arrays.asList("darker_gray|house|Mumbai|50"), rows(houses.mListView, R.id.propertytype, R.id.city, R.id.price));
    }
}
