/*
 * Fetches quotes for one query string off the main thread with OkHttp, parses symbol and price
 * pairs from the JSON, and writes each price into the matching row map of the list it was given.
 * doInBackground runs fetchRates, which waits until a second has passed since the last request,
 * tracked in a static timestamp shared by all readers. onPostExecute then sends message 1 on
 * success or 2 on failure to the activity's RefreshHandler. Rows change in place, so the caller
 * sees new rates through its own list.
 */
package com.lorrilix.yourstock.currency;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import config.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ExchangeRateReader extends AsyncTask {

    private final String tag = "ExchangeRateReader";

    public static long lastRequestTime;

    private int status = 1;
    private Context context;

    private ExchangeRateActivity.RefreshHandler handler;

    private List rates;

    private ArrayList symbols = new ArrayList();
    private ArrayList prices = new ArrayList();
    private int count = 0;

    private void throttle() {
        try {
            // If the last request was 300 ms ago this sleeps 700 ms; on the first call
            // lastRequestTime is 0, the result is far below zero and no sleep happens.
            long sleepTime = 1000L - (System.currentTimeMillis() - lastRequestTime);

            if (sleepTime >= 0 && sleepTime <= 1000L) {
                Thread.sleep(sleepTime);
            }

            lastRequestTime = System.currentTimeMillis();
        } catch (Exception e) {
        }
    }

    private void parseResponse(String body) {
        try {
            JSONObject rootObject = new JSONObject(body);
            JSONObject sparkObject = rootObject.getJSONObject("spark");

            JSONArray resultArray = sparkObject.getJSONArray("result");

            int n = resultArray.length();
            // Each result has its own try, so a malformed entry is skipped while the others are
            // kept; symbol and price are added only together, keeping both lists aligned.
            for (int i = 0; i < n; i++) {
                try {
                    JSONObject resultObject = resultArray.getJSONObject(i);
                    String symbol = resultObject.getString("symbol");

                    JSONArray responseArray = resultObject.getJSONArray("response");
                    JSONObject responseObject = responseArray.getJSONObject(0);

                    JSONObject metaObject = responseObject.getJSONObject("meta");
                    String price = metaObject.getString("regularMarketPrice");

                    this.symbols.add(symbol);
                    this.prices.add(price);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 取得外汇信息
     *
     * @param param 货币代码
     * @return 汇率列表
     */
    protected List fetchRates(String... param) {
        // Marked failed until a successful response with a body arrives; a body that parses to
        // nothing still counts as success and leaves the rows as they were.
        status = 2;

        try {
            throttle();

            symbols.clear();
            prices.clear();

            // Math.random() is in [0, 1), so the value is in [1, 3) and casts to 1 or 2, which is
            // passed as the format argument.
            int hostNumber = (int) (Math.random() * 2.0 + 1.0);          // from 1 to 2

            String serviceUrl = String.format(AppConfig.sparkUrl + param[0], hostNumber);

            // 连接，返回response
            Request.Builder requestBuilder = new Request.Builder();
            Request request = requestBuilder.url(serviceUrl).build();

            OkHttpClient sendClient = new OkHttpClient();

            Response response = sendClient.newCall(request).execute();

            // 读取成功
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {

                    String result = body.string().trim();

                    status = 1;

                    parseResponse(result);
                }
            }
            response.close();
        } catch (Exception ex) {
        }

        if (status == 1) {

            int ratesQty = rates.size();
            count = symbols.size();

            for (int j = 0; j < count; j++) {

                for (int k = 0; k < ratesQty; k++) {

                    Map map = (Map) rates.get(k);

                    String currencyName = (String) map.get("tvName");
                    // "USD/JPY" becomes "USDJPY", which the symbol "USDJPY=X" starts with, so that
                    // row takes the price; each symbol updates at most one row.
                    currencyName = currencyName.replace("/", "");

                    if (((String) symbols.get(j)).startsWith(currencyName)) {
                        map.put("tvRate", prices.get(j));
                        break;
                    }
                }
            }
        }

        return rates;
    }

    protected void deliverResult(List result) {

        // what is 1 when the fetch succeeded and 2 otherwise, matching the cases RefreshHandler
        // handles.
        Message msg = new Message();

        if (status == 1) {
            msg.what = 1;
        }
        else {
            msg.what = 2;
        }

        handler.sendMessage(msg);
    }

    public ExchangeRateReader(List rates, Context context, ExchangeRateActivity.RefreshHandler handler)	    {

        this.context = context;
        this.handler = handler;
        this.rates = rates;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchRates((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((List)result);
    }
}
