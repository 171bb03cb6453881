package app.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import config.AppConfig;

/**
 * Background thread that queries the Google auto-complete / search API for
 * stock-symbol suggestions matching a user-supplied query string.
 * <p>
 * The response is read as ISO-8859-1. For each accepted suggestion the
 * bundle will contain:
 * <pre>
 *   "<index>_t"       – value of "t"
 *   "<index>_x"       – value of "x"
 *   "<index>_nq"      – value of "c"
 *   "<index>_exchDisp"– value of "x" (same as _x)
 *   "<index>_id"      – value of "m"
 *   "StockSize"       – number of accepted results
 * </pre>
 * Only entries whose "x" appears in {@link AppConfig#knownSymbols}, or all
 * when {@link AppConfig#acceptAllSymbols} is {@code true}, are included.
 */
public class SearchSuggestionFetcher extends Thread {

    private final String logTag;

    /** Google search API prefix; the URL-encoded query is appended at the end. */
    private String searchUrlPrefix;
    /** Full search URL for this instance (prefix + encoded query). */
    private String searchUrl;

    /** Handler to which the result Message is posted. */
    private Handler handler;

    /**
     * @param h the Handler to receive the result Message
     * @param q the user-entered search query
     */
    public SearchSuggestionFetcher(Handler h, String q) {
        logTag = "GooSearch";
        searchUrlPrefix = "https://www.google.com/complete/search?client=finance-immersive&hl=en&gs_rn=64&gs_ri=finance-immersive&pq=finance&cp=8&gs_id=4&xhr=t&q=";
        handler = h;

        try {
            // If encoding throws, q is used as given. A null q makes URLEncoder throw, so "null"
            // is appended to the URL.
            q = URLEncoder.encode(q, "UTF-8");
        } catch (Exception e) { }

        searchUrl = searchUrlPrefix + q;
    }

    /**
     * Parses the raw Google auto-complete JSON response and populates
     * {@code b} with the accepted results.
     *
     * @param sr the raw response string
     * @param b  the Bundle to be populated (also receives "StockSize")
     * @return 1 on success, or 8 on an empty response or any parse failure
     */
    public int parseSuggestions(String sr, Bundle b) {
        try {
            // The response must be a JSON array whose element 1 holds the suggestion list.
            JSONArray jObjAll = new JSONArray(sr);

            // We should have something if we get any results from Google's auto-complete API.
            if (jObjAll.length() == 0) {
                b.putInt("StockSize", 0);

                // An empty array is reported as 8 with StockSize 0.
                return 8;
            } else {
                int count = 0;
                int listSize = 0;

                JSONArray jObjMarkets = (JSONArray) jObjAll.get(1);

                listSize = jObjMarkets.length();

                for (int i = 0; i < listSize; i++) {
                    JSONArray jObj = (JSONArray) jObjMarkets.get(i);
                    // Only four-element entries are read. Element 3 must be a JSON object, or the
                    // cast throws and the whole parse returns 8.
                    if (jObj.length() == 4) {
                        JSONObject o = (JSONObject) jObj.get(3);
                        if (o.has("m")) {
                            // Objects need an "m" key and at least seven keys. getString still
                            // throws if x, t or c is absent, which fails the whole parse.
                            if(o.length() >= 7) {

                                String exchange = o.getString("x");
                                String ticker = o.getString("t");
                                String name = o.getString("c");
                                String marketId = o.getString("m");

                                // Filtering uses the "x" value.
                                if (isKnownSymbol(exchange)) {
                                    // Keys use the accepted count, so indexes run from 0 to
                                    // StockSize - 1 without gaps.
                                    String keyPrefix = String.valueOf(count);
                                    b.putString(keyPrefix + "_t", ticker);
                                    b.putString(keyPrefix + "_x", exchange);
                                    b.putString(keyPrefix + "_nq", name);
                                    b.putString(keyPrefix + "_exchDisp", exchange);
                                    b.putString(keyPrefix + "_id", marketId);

                                    count++;
                                }
                            }
                        }
                    }
                }

                b.putInt("StockSize", count);
            }
        } catch (Exception e) {
            // If we captured an exception, then there is no matching result from Google's auto-complete API, or maybe that is a server error.
            b.putInt("StockSize", 0);
            // Entries put before the failure stay in the Bundle, but StockSize is 0.
            return 8;
        }

        return 1;
    }

    /**
     * Returns {@code true} if {@code symbol} is one of the values stored
     * in {@link AppConfig#knownSymbols}, or unconditionally when
     * {@link AppConfig#acceptAllSymbols} is true.
     *
     * @param symbol the value to check
     */
    public boolean isKnownSymbol(String symbol) {
        // When acceptAllSymbols is set, the list is not consulted.
        if(AppConfig.acceptAllSymbols)
            return true;

        for(int i = 0, total = AppConfig.knownSymbols.length; i < total; i++) {
            // Matching is exact and case-sensitive, and a null symbol matches no entry here.
            if(AppConfig.knownSymbols[i].equals(symbol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens an HTTP connection to the Google auto-complete API, reads the
     * ISO-8859-1 response body, parses it via {@link #parseSuggestions}, and
     * posts the result Message to the handler (5 when the request failed).
     */
    @Override
    public void run() {

        String stringValue = "";
        int resultCode = 5;

        Message m = new Message();
        Bundle b = new Bundle();

        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(searchUrl);

            urlConnection = (HttpURLConnection) url.openConnection();
            // Connecting and reading may each take up to 30 seconds.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            InputStream in = urlConnection.getInputStream();

            // readLine drops line breaks, so the lines are joined without separators before
            // parsing.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));

            StringBuilder sb = new StringBuilder();
            String inputStr;

            while ((inputStr = reader.readLine()) != null)
                sb.append(inputStr);

            reader.close();
            stringValue = sb.toString();

            // After getting the return json from Google, start to parse
            resultCode = parseSuggestions(stringValue, b);
        } catch (IOException e) {
            // If there is something wrong with the HTTP searching request.
            resultCode = 5;
        } finally {
            // Disconnect runs whether or not the request succeeded.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // The Bundle is always attached. The code is 1 or 8 from parsing, or 5 when the request
        // failed, in which case the Bundle is empty.
        m.what = resultCode;
        m.setData(b);
        handler.sendMessage(m);
    }
}
