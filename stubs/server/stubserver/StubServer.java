package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Stand-in for the servers the app calls, which can't be reached here: Google Finance price
 * updates and quote pages, Google's suggest service, Yahoo Finance spark (exchange rates) and
 * chart, and the Google News feeds. It answers through OkHttp's MockWebServer, with HTTPS on port
 * 443 of this machine; the test JVM reaches it through -Djdk.net.hosts.file=stubs/hosts and trusts
 * the certificate the build makes (target/stub.p12, also the server's key store). Every answer is
 * computed from the request and the data files in stubs/data.
 */
public final class StubServer {

    /** Set by a test: every request is answered 503, as by a server that is down. */
    public static volatile boolean down;

    /** Path and query of each request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static MockWebServer server;

    public static synchronized void start() throws Exception {
        if (server != null)
            return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = new MockWebServer();
        server.useHttps(ssl.getSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                try {
                    return down ? reply(503, "text/plain", "down") : answer(request.getRequestUrl());
                } catch (Exception e) {
                    return reply(500, "text/plain", String.valueOf(e));
                }
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 443);
    }

    private static MockResponse answer(HttpUrl url) throws Exception {
        String path = url.encodedPath();
        if (path.startsWith("/async/finance_wholepage_price_updates"))
            return reply(200, "application/json", priceUpdates(param(url, "async")));
        if (path.startsWith("/complete/search"))
            return reply(200, "application/json", suggestions(param(url, "q")));
        if (path.startsWith("/finance/quote/"))
            return reply(200, "text/html", quotePage(path.substring("/finance/quote/".length())));
        if (path.startsWith("/v7/finance/spark"))
            return reply(200, "application/json", spark(param(url, "symbols")));
        if (path.startsWith("/v8/finance/chart/"))
            return chart(path.substring("/v8/finance/chart/".length()));
        if (path.startsWith("/rss/"))
            return reply(200, "application/rss+xml", news(path.startsWith("/rss/search") ? param(url, "q") : ""));
        return reply(404, "text/plain", "not found");
    }

    private static String param(HttpUrl url, String name) {
        String value = url.queryParameter(name);
        return (value == null) ? "" : value;
    }

    private static MockResponse reply(int status, String type, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", type + "; charset=utf-8").setBody(body);
    }

    /** Rows of a data file, comment lines left out, each split at tabs. */
    private static List<String[]> rows(String file) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.data"), file))) {
            if (!line.startsWith("#") && !line.isEmpty())
                rows.add(line.split("\t"));
        }
        return rows;
    }

    /**
     * ")]}'"-guarded PriceUpdate for the ids after "mids:", joined by "|"; unknown ids are left
     * out. An entry is [quote part, -, [id]], field 17 of the quote part holding
     * [_, exchange, ticker, price, _, change, change %, _, _, _, time].
     */
    private static String priceUpdates(String async) throws Exception {
        String mids = async.replaceFirst("^mids:", "").replaceFirst(",.*$", "");
        List<String[]> stocks = rows("stocks.tsv");
        JSONArray entries = new JSONArray();
        for (String id : mids.split("\\|")) {
            for (String[] s : stocks) {
                if (s[0].equals(id)) {
                    JSONArray fields = new JSONArray();
                    for (Object field : new Object[] { JSONObject.NULL, s[1], s[2], s[4], JSONObject.NULL, s[5], s[6],
                            JSONObject.NULL, JSONObject.NULL, JSONObject.NULL, s[7] })
                        fields.put(field);
                    JSONArray quote = new JSONArray();
                    for (int i = 0; i < 17; i++)
                        quote.put(JSONObject.NULL);
                    quote.put(fields);
                    entries.put(new JSONArray().put(quote).put(JSONObject.NULL).put(new JSONArray().put(id)));
                }
            }
        }
        return ")]}'\n" + new JSONObject().put("PriceUpdate", new JSONArray().put(entries));
    }

    /** [q, [[name, 0, [], {m, t, x, c, l, cp, ch}], ...]] for the stocks whose ticker or name holds q. */
    private static String suggestions(String q) throws Exception {
        String words = q.toLowerCase(Locale.ROOT);
        JSONArray matches = new JSONArray();
        for (String[] s : rows("stocks.tsv")) {
            if (s[2].toLowerCase(Locale.ROOT).contains(words) || s[3].toLowerCase(Locale.ROOT).contains(words)) {
                JSONObject stock = new JSONObject().put("m", s[0]).put("t", s[2]).put("x", s[1]).put("c", s[3])
                        .put("l", s[4]).put("cp", s[6]).put("ch", s[5]);
                matches.put(new JSONArray().put(s[3]).put(0).put(new JSONArray()).put(stock));
            }
        }
        return new JSONArray().put(q).put(matches).toString();
    }

    /**
     * Quote page of "TICKER:EXCHANGE": one line per field, title in the "mfs7Fc" element and value
     * in the "P6K39c" one; an unknown stock gives a page without them.
     */
    private static String quotePage(String stock) throws Exception {
        StringBuilder page = new StringBuilder("<html>\n<body>\n");
        for (String[] s : rows("stocks.tsv")) {
            if ((s[2] + ":" + s[1]).equals(stock)) {
                String previousClose = String.format(Locale.ROOT, "%.2f", Double.parseDouble(s[4]) - Double.parseDouble(s[5]));
                String[][] fields = { { "Previous close", previousClose }, { "Volume", s[8] }, { "Market cap", s[9] },
                        { "Primary exchange", s[1] } };
                for (String[] field : fields)
                    page.append("<div class=\"IPIeJ\"><span class=\"mfs7Fc\" jscontroller=\"a\">").append(escape(field[0]))
                            .append("</span><div class=\"P6K39c\">").append(escape(field[1])).append("</div></div>\n");
            }
        }
        return page.append("</body>\n</html>\n").toString();
    }

    /**
     * {"spark": {"result": [{"symbol": "BASECUR=X", "response": [{"meta": {"regularMarketPrice": rate}}]}]}};
     * an unknown currency's entry has no response, and with no known pair the result is null.
     */
    private static String spark(String symbols) throws Exception {
        Map<String, Double> perDollar = new HashMap<>();
        for (String[] r : rows("rates.tsv"))
            perDollar.put(r[0], Double.parseDouble(r[1]));
        JSONArray result = new JSONArray();
        boolean known = false;
        for (String symbol : symbols.split(",")) {
            JSONArray response = new JSONArray();
            if (symbol.length() == 8 && perDollar.containsKey(symbol.substring(0, 3)) && perDollar.containsKey(symbol.substring(3, 6))) {
                double rate = perDollar.get(symbol.substring(3, 6)) / perDollar.get(symbol.substring(0, 3));
                response.put(new JSONObject().put("meta", new JSONObject().put("regularMarketPrice", Math.round(rate * 10000) / 10000.0)));
                known = true;
            }
            result.put(new JSONObject().put("symbol", symbol).put("response", response));
        }
        return new JSONObject().put("spark", new JSONObject().put("result", known ? result : JSONObject.NULL)).toString();
    }

    /** Daily timestamps, closes and volumes of a symbol; 404 for one without prices. */
    private static MockResponse chart(String symbol) throws Exception {
        JSONArray timestamps = new JSONArray(), closes = new JSONArray(), volumes = new JSONArray();
        for (String[] h : rows("history.tsv")) {
            if (h[0].equals(symbol)) {
                timestamps.put(LocalDate.parse(h[1]).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
                closes.put(Double.parseDouble(h[2]));
                volumes.put(Long.parseLong(h[3]));
            }
        }
        if (timestamps.length() == 0)
            return reply(404, "application/json", "{\"chart\":{\"result\":null,\"error\":{\"code\":\"Not Found\"}}}");
        JSONObject quote = new JSONObject().put("close", closes).put("volume", volumes);
        JSONObject result = new JSONObject().put("meta", new JSONObject().put("symbol", symbol)).put("timestamp", timestamps)
                .put("indicators", new JSONObject().put("quote", new JSONArray().put(quote)));
        return reply(200, "application/json", new JSONObject().put("chart", new JSONObject().put("result", new JSONArray().put(result))).toString());
    }

    /** RSS of the news items whose title holds q; every item when q is empty (the headlines). */
    private static String news(String q) throws Exception {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>News</title>\n");
        for (String[] n : rows("news.tsv")) {
            if (n[0].toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT)))
                rss.append("<item><title>").append(escape(n[0])).append("</title><link>").append(escape(n[1]))
                        .append("</link><pubDate>").append(n[2]).append("</pubDate></item>\n");
        }
        return rss.append("</channel></rss>\n").toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
