/*
 * Tests the combined price and volume chart screen against StubServer, along with the static
 * parseChart that turns a chart feed into parallel lists of closes and volumes. open() builds the
 * screen for a symbol with page 0 and waits until the horizontal progress bar is GONE, which marks
 * the end of loading whether it succeeded or failed.
 */
package com.lorrilix.yourstock.combinechart;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.lorrilix.xmystock.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CombineChartTest {

    @Before
    public void setUp() {
        startServer();
    }

    private static CombineChartActivity open(String symbol) {
        Intent stock = new Intent().putExtra("stockNumber", symbol).putExtra("stockName", "Malayan Banking Berhad")
                .putExtra("stockType", "KLSE").putExtra("page", "0");
        CombineChartActivity chart = Robolectric.buildActivity(CombineChartActivity.class, stock).setup().get();
        waitFor(() -> chart.findViewById(R.id.horizontalProgressBar).getVisibility() == View.GONE);
        return chart;
    }

    @Test
    public void theStocksPriceHistoryIsDrawnAsPriceAndVolume() {
        CombinedChartView view = open("1155.KL").findViewById(R.id.combinedChart);
        // Five daily closes for 1155.KL. A delta of 0 requires exact equality.
        assertArrayEquals(new double[] { 9.74, 9.80, 9.78, 9.80, 9.86 }, view.closes, 0);
        assertEquals(12530000, view.volumes[4]);
        // Loading the screen must make exactly one chart request for the symbol.
        assertTrue(requestsTo("/v8/finance/chart/1155.KL") == 1);
    }

    @Test
    public void aStockWithoutHistoryShowsTheError() {
        CombineChartActivity chart = open("0000.KL");
        assertEquals(chart.getString(R.string.str_network_connection_error), ShadowToast.getTextOfLatestToast());
        // After a failed load the closes array is empty, not null.
        assertEquals(0, ((CombinedChartView) chart.findViewById(R.id.combinedChart)).closes.length);
    }

    @Test
    public void parseChartSkipsDaysWithoutACloseAndRefusesEmptyOrBrokenFeeds() {
        List<Double> closes = new ArrayList<>();
        List<Long> volumes = new ArrayList<>();
        // The second day has a null close, so it is dropped together with its volume 20. That
        // leaves closes [1.5, 2.5] and volumes [10, 30], still in step.
        String feed = "{\"chart\":{\"result\":[{\"indicators\":{\"quote\":[{\"close\":[1.5,null,2.5],\"volume\":[10,20,30]}]}}]}}";
        assertTrue(CombineChartActivity.parseChart(feed, closes, volumes));
        assertEquals(Arrays.asList(1.5, 2.5), closes);
        assertEquals(Arrays.asList(10L, 30L), volumes);

        // An empty feed, a null feed and a null result all return false.
        assertFalse(CombineChartActivity.parseChart("", new ArrayList<>(), new ArrayList<>()));
        assertFalse(CombineChartActivity.parseChart(null, new ArrayList<>(), new ArrayList<>()));
        assertFalse(CombineChartActivity.parseChart("{\"chart\":{\"result\":null}}", new ArrayList<>(), new ArrayList<>()));
    }
}
