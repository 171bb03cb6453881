package app.network;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads a page or feed as text, for the screens that read one at a time.
 */
public class PageReader {

    /** The page's text, or null when the request failed. */
    public static String read(String url) {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? response.body().string() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
