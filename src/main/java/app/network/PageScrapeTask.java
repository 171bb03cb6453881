package app.network;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * AsyncTask that fetches a Google Finance stock page and scrapes the texts of
 * the HTML elements with the classes "P6K39c" and "mfs7Fc".
 * <p>
 * Delivers the result via a {@link Handler}.
 * The result Bundle contains the following keys:
 * <ul>
 *   <li>{@code "rtnValue"} – semicolon-delimited texts of the P6K39c elements.</li>
 *   <li>{@code "rtnTitle"} – semicolon-delimited texts of the mfs7Fc elements.</li>
 *   <li>{@code "hasCDP"}   – value of {@link #hasCdp}.</li>
 * </ul>
 * The Message code is 1 on success and 5 when the request failed.
 */
public class PageScrapeTask extends AsyncTask {

    /** Semicolon-delimited texts of the mfs7Fc elements. */
    private String pageTitle;

    /** Sent under the "hasCDP" key; never set here. */
    private boolean hasCdp;

    /** Handler to which the result Message is posted. */
    private Handler handler;

    /** Code sent as the Message's what. */
    private int resultCode;

    private final String logTag;

    /**
     * @param cxt    application context (unused)
     * @param h      the Handler to receive the result Message
     */
    public PageScrapeTask(Context cxt, Handler h) {
        logTag = "GooPage";
        resultCode = 1;
        pageTitle = "";
        handler = h;
    }

    /**
     * Fetches the given URL, strips HTML tags from the relevant sections and
     * returns a semicolon-delimited data string.
     * Sets {@link #resultCode} and {@link #pageTitle} as side-effects.
     *
     * @param params array whose first element is the page URL
     * @return semicolon-delimited data values, or an empty string on error
     */
    protected String fetchPage(String... params) {

        String sr = "";
        // Stays 1 unless an exception below sets it to 5.
        resultCode = 1;

        HttpURLConnection urlConnection = null;

        // get the website.
        try {
            URL url = new URL(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();

            // Connecting and reading may each take up to 12 seconds before failing.
            urlConnection.setConnectTimeout(12000);
            urlConnection.setReadTimeout(12000);

            InputStream in = urlConnection.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            boolean isFound = false;
            StringBuilder sb = new StringBuilder();
            String inputStr;

            // process the website to find the tag to start from, titles for data.
            while ((inputStr = reader.readLine()) != null) {
                // Until the first mfs7Fc line is found, every line is scanned. After that, reading
                // stops at the first line lacking class="IPIeJ", and only lines containing the
                // mfs7Fc marker are kept.
                if (!isFound || inputStr.contains("class=\"IPIeJ\"")) {

                    if (inputStr.contains("class=\"mfs7Fc\" jscontroller")) {
                        sb.append(inputStr);
                        isFound = true;
                    }
                } else {
                    break;
                }
            }
            reader.close();

            // Collect the texts of the P6K39c elements as the values to return.
            String values = "";
            String tempString = sb.toString();

            // A marker at position 0 is not matched, because the test is > 0.
            while (tempString.indexOf("class=\"P6K39c\"") > 0) {
                // 14 is the length of class="P6K39c", so the search resumes just after the marker.
                String subTempString = tempString.substring(tempString.indexOf("class=\"P6K39c\"") + 14);
                int start = subTempString.indexOf(">");
                int end = subTempString.indexOf("<");

                // The text is taken only when a '>' comes before the next '<'. For example, `
                // id="a">12.5</div>` yields "12.5", and each value is followed by ';'.
                if (start >= 0 && end >= 0 && start <= end) {
                    // Html.fromHtml decodes entities such as &amp; in the extracted text.
                    String rtn = Html.fromHtml(subTempString.substring(start + 1, end).trim()).toString();
                    values = values + rtn + ";";
                    tempString = subTempString.substring(end + 1);
                } else {
                    break;
                }
            }

            tempString = sb.toString();

            // We get the titles for the data we are about to get.
            while (tempString.indexOf("class=\"mfs7Fc\" jscontroller") > 0) {
                // 27 is the length of class="mfs7Fc" jscontroller, so the search resumes just
                // after the marker.
                String subTempString = tempString.substring(tempString.indexOf("class=\"mfs7Fc\" jscontroller") + 27);
                int start = subTempString.indexOf(">");
                int end = subTempString.indexOf("<");

                if (start >= 0 && end >= 0 && start <= end) {
                    String rtn = Html.fromHtml(subTempString.substring(start + 1, end).trim()).toString();
                    pageTitle = pageTitle + rtn + ";";
                    tempString = subTempString.substring(end + 1);
                } else {
                    break;
                }
            }

            sr = values;
        } catch (Exception e) {
            // On any failure the empty string is returned and the Message code becomes 5.
            resultCode = 5;
        } finally {
            // Disconnect runs on both the success and the failure path.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return sr;
    }

    /**
     * Packs the scraped data into a {@link Bundle} and posts a result
     * {@link Message} to the handler.
     *
     * @param result raw data string returned by {@link #fetchPage}
     */
    protected void deliverResult(String result) {
        Bundle b = new Bundle();
        b.putBoolean("hasCDP", hasCdp);
        b.putString("rtnValue", result);
        b.putString("rtnTitle", pageTitle);

        Message m = new Message();

        // The Bundle is attached for both codes, and after a failure rtnValue is empty.
        m.what = resultCode;

        m.setData(b);
        handler.sendMessage(m);
    }


    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPage((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        // onPostExecute runs on the main thread after doInBackground returns.
        deliverResult((String) result);
    }
}
