package app.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Background thread that requests the Google Finance price updates for a list
 * of market IDs and posts the result to a {@link Handler}.
 * <p>
 * Requests are throttled to at most one every 500 ms.
 * The parsed values are stored in a {@link Bundle} using the following keys:
 * <pre>
 *   "QueryType"    – query type of this fetcher
 *   "StockSize"    – number of entries in the response
 *   "<index>_id", "<index>_t", "<index>_l", "<index>_c", "<index>_cp", "<index>_lt"
 * </pre>
 * The Message code is 1 with the Bundle attached, 3 or 8 when parsing failed,
 * and 5 when the request failed.
 */
public class PriceUpdateFetcher extends Thread {

    /** Epoch millis of the last completed HTTP request; used for throttling. */
    public static long lastRequestTime;

    /** Fully-assembled URL, built once at construction time. */
    private String requestUrl;

    /** Handler to which the result Message is posted. */
    private Handler handler;

    private String urlPrefix;
    private String urlSuffix;
    private final String logTag;
    private int queryType;

    /**
     * Constructs a fetcher for the given handler and comma-separated
     * {@code symbolList} of market IDs to query.
     *
     * @param h          the Handler to receive the result Message
     * @param symbolList comma-separated list of Google Finance market IDs
     */
    public PriceUpdateFetcher(Handler h, String symbolList) {
        logTag = "GooConnetion";
        urlPrefix = "https://www.google.com/async/finance_wholepage_price_updates?dcr=0&yv=2&dfsl=1&async=mids:";
        urlSuffix = ",currencies:,_fmt:jspb";
        handler = h;
        requestUrl = urlPrefix + symbolList + urlSuffix;
    }

    /** Sleeps if necessary to enforce the minimum 500 ms gap between requests. */
    private void throttle() {
        try {
            // Remaining wait before the next request may start. For example, a previous request
            // 200 ms ago gives 500 - 200 = 300 ms of sleep.
            long timeLap = 500L - (System.currentTimeMillis() - lastRequestTime);
            // A negative gap (more than 500 ms since the last request) means no wait. A gap above
            // 500 ms, which occurs only when the clock reads earlier than lastRequestTime, is also
            // not slept.
            if (timeLap >= 0L && timeLap <= 500L)
                Thread.sleep(timeLap);
            // Recorded after any sleep and before the request is sent. The field is static, so the
            // spacing is shared by every instance in the process.
            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) { }
    }

    private int parsePriceUpdates(String jsonString, Bundle b) {
        JSONArray markets;
        int dataLength;

        try {
            JSONObject data = new JSONObject(jsonString);

            if (!data.has("PriceUpdate")) {
                return 3;
            }

            JSONArray priceUpdates = (JSONArray) data.get("PriceUpdate");
            // Only the first element of PriceUpdate is read, and each of its items describes one
            // market.
            markets = (JSONArray) priceUpdates.get(0);

            dataLength = markets.length();

            // StockSize counts every raw entry, including the ones skipped below, so some indexes
            // up to StockSize - 1 may have no keys.
            b.putInt("StockSize", dataLength);
        } catch (Exception e) {
            return 8;
        }

        for (int i = 0; i < dataLength; i++) {
            // A malformed entry is skipped.
            try {
                JSONArray market = (JSONArray) markets.get(i);

                // Entries that do not have exactly three elements are skipped. Keys use the
                // position i, not a running count.
                if (market.length() == 3) {
                    JSONArray quotePart = (JSONArray) market.get(0);
                    JSONArray idPart = (JSONArray) market.get(2);
                    // Element 17 of the first part holds the quote fields, which are read below by
                    // position.
                    JSONArray fields = (JSONArray) quotePart.get(17);

                    String keyPrefix = String.valueOf(i);

                    String id = (String) idPart.get(0);
                    // Must be a string, though it is not stored.
                    String skippedValue = (String) fields.get(1);
                    String t = (String) fields.get(2);
                    String l = (String) fields.get(3);
                    String c = (String) fields.get(5);
                    String cp = (String) fields.get(6);
                    // Square brackets are stripped from the lt value.
                    String lt = ((String) fields.get(10)).replace("[", "").replace("]", "");

                    b.putString(keyPrefix + "_id", id);
                    b.putString(keyPrefix + "_t", t);
                    b.putString(keyPrefix + "_l", l);
                    b.putString(keyPrefix + "_c", c);
                    b.putString(keyPrefix + "_cp", cp);
                    b.putString(keyPrefix + "_lt", lt);
                }
            } catch (Exception e) { }
        }

        return 4;
    }

    /**
     * Requests the price updates, parses the response and posts a result
     * Message to the handler.
     */
    private void fetchAndDeliver() {
        String dataString = "";
        // 6 only marks that a body was read. It is never sent as the Message code.
        int resultCode = 5;

        Bundle b = new Bundle();

        try {
            throttle();

            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(requestUrl)
                    .build();

            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();

                if(responseBody != null) {
                    dataString = responseBody.string().trim();
                    resultCode = 6;
                } else {
                    resultCode = 5;
                }
            } else {
                resultCode = 5;
            }
            response.close();
        } catch (Exception e) {
            resultCode = 5;
        }

        // Prepare the message to be sent to the handler.
        Message m = new Message();

        if (resultCode == 6) {
            // QueryType is added before parsing, so it is present whenever the Bundle is attached.
            b.putInt("QueryType", queryType);

            // The ")]}'" guard text is removed so the rest parses as JSON.
            int realResultCode = parsePriceUpdates(dataString.replace(")]}'", ""), b);

            // Codes 3 and 8 are sent without the Bundle, and every other code sends 1 with it.
            switch (realResultCode) {
                case 3:
                    m.what = 3;
                    break;
                case 8:
                    m.what = 8;
                    break;
                default:
                    m.what = 1;
                    m.setData(b);
                    break;
            }
        } else {
            m.what = 5;
        }

        handler.sendMessage(m);
    }

    @Override
    public void run() {
        fetchAndDeliver();
    }
}
