/*
 * Tests the page-scraping task against a local mock server. Each test queues one response, runs
 * the task with a main-looper handler that records the message's what and data, and waits until a
 * result arrives. The assertions then check the ";"-terminated value and title strings.
 */
package app.network;

import static com.lorrilix.yourstock.TestSupport.waitFor;
import static org.junit.Assert.*;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PageScrapeTaskTest {

    /**
     * Bound to the loopback address on a free port; it is started before each test and shut down
     * after it.
     */
    private final MockWebServer page = new MockWebServer();
    private int code;
    private Bundle result;

    @Before
    public void setUp() throws Exception {
        page.start(InetAddress.getLoopbackAddress(), 0);
    }

    @After
    public void tearDown() throws Exception {
        page.shutdown();
    }

    /** Runs the task as GooSingleActivity does, though with the address as a plain String. */
    private void scrape(MockResponse response) {
        page.enqueue(response);
        // Cleared first, so waitFor waits for this run's message and not a previous one.
        result = null;
        PageScrapeTask task = new PageScrapeTask(null, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                code = message.what;
                result = message.getData();
            }
        });
        task.execute(page.url("/finance/quote/1155:KLSE").toString());
        waitFor(() -> result != null);
    }

    private static String row(String title, String value) {
        return "<div class=\"IPIeJ\"><span class=\"mfs7Fc\" jscontroller=\"x\">" + title + "</span><div class=\"P6K39c\">" + value + "</div></div>\n";
    }

    @Test
    public void valuesAndTitlesAreReadFromTheRowsWithEntitiesDecoded() {
        // The expected strings leave out the row after the plain div, and the &amp; and &lt;
        // entities come back decoded.
        scrape(new MockResponse().setBody("<html>\n" + row("P/E &amp; ratio", "1 &lt; 2") + row("Volume", "3M")
                + "<div>end</div>\n" + row("Later", "8")));
        assertEquals(1, code);
        assertEquals("1 < 2;3M;", result.getString("rtnValue"));
        assertEquals("P/E & ratio;Volume;", result.getString("rtnTitle"));
    }

    @Test
    public void aValueMarkerAtPositionZeroOrWithoutItsClosingBracketEndsTheValues() {
        // A value marker at the very start of the body ends value reading at once, though the
        // titles are still read.
        scrape(new MockResponse().setBody("class=\"P6K39c\">0</div>" + row("Volume", "3M")));
        assertEquals("", result.getString("rtnValue"));
        assertEquals("Volume;", result.getString("rtnTitle"));

        // Removing the closing bracket after the second row's marker leaves only the first value.
        scrape(new MockResponse().setBody(row("Volume", "3M") + row("Cap", "<b>1</b>").replace("\"P6K39c\">", "\"P6K39c\"")));
        assertEquals("3M;", result.getString("rtnValue"));
    }

    @Test
    public void aFailedRequestGivesCodeFiveAndNoValues() {
        // A 404 response gives message code 5 with an empty value string.
        scrape(new MockResponse().setResponseCode(404));
        assertEquals(5, code);
        assertEquals("", result.getString("rtnValue"));
    }
}
