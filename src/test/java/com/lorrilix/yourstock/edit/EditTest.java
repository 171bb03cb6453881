/*
 * Drives the stock search and page editor screens under Robolectric against the stub server. It
 * covers searching with and without the all-stocks box, the blank, no-match and server-down
 * toasts, adding a chosen result to the page, and refusing duplicates and full pages. It also
 * covers deleting checked rows through the confirm dialog, drag reordering saved on pause, the
 * adapter's five-list move, keeping extra record fields, and the main screen reloading after the
 * editor returns. Each test checks the shown rows, toasts, the stored list and the request log the
 * stub server keeps.
 */
package com.lorrilix.yourstock.edit;

import static com.lorrilix.yourstock.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.xmystock.R;
import com.lorrilix.yourstock.StockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.network.SearchSuggestionFetcher;
import config.AppConfig;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EditTest {

    /**
     * Path prefix of the suggest requests, used to count them in the stub server's request log.
     */
    private static final String SEARCH = "/complete/search";

    @Before
    public void setUp() {
        // Every screen here either calls the server or is checked against its request log, so the
        // server must be up before any activity is built.
        startServer();
    }

    /**
     * Runs create, start and resume through setup, so views exist and the screen's startup work
     * has run before the caller looks at it.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The screens read the page to show or edit from this extra, and the stored lists are keyed by
     * the same page string, e.g. "1" or "2".
     */
    private static Intent forPage(String page) {
        return new Intent().putExtra("page", page);
    }

    /** Types the words into the search screen, searches and waits until the answer is handled. */
    private static void search(StockSearchActivity search, String words) {
        // The count is taken first so the wait below needs a new request, not one left from an
        // earlier search.
        long asked = requestsTo(SEARCH);
        // Cleared so a toast checked after this search can only have come from it.
        ShadowToast.reset();
        ((EditText) search.findViewById(R.id.eTxtInput)).setText(words);
        click(search, R.id.btnSearchStock);
        // Taken right after the click, so this is the progress dialog of this search; waiting for
        // it to close as well as for the request means the answer was handled, not only sent.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> requestsTo(SEARCH) > asked && !progress.isShowing());
    }

    /**
     * Joins number, name, type and exchange of each row with spaces and ends each row with "; ",
     * e.g. "1155 Malayan Banking Berhad KLSE KLSE; "; an empty list gives "".
     */
    private static String results(StockSearchActivity search) {
        ListView list = search.findViewById(R.id.stockList);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shown.append(rowText(list, i, R.id.stock_number)).append(" ").append(rowText(list, i, R.id.stock_name)).append(" ")
                    .append(rowText(list, i, R.id.stock_type)).append(" ").append(rowText(list, i, R.id.stock_exch_disp)).append("; ");
        return shown.toString();
    }

    /**
     * The counter reads shown rows over the page limit, e.g. "1/20".
     */
    private static String count(StockEditActivity editor) {
        return ((TextView) editor.findViewById(R.id.tvCount)).getText().toString();
    }

    @Test
    public void searchListsKnownExchangesUnlessAllStocksIsChecked() {
        StockSearchActivity search = start(StockSearchActivity.class, forPage("1"));
        search(search, "bank");
        assertEquals("1155 Malayan Banking Berhad KLSE KLSE; 1295 Public Bank Berhad KLSE KLSE; ", results(search));
        // Reads the first logged request, so this relies on the log holding only this test's
        // requests.
        assertTrue(StubServer.requests.get(0).endsWith("&q=bank"));

        // The box's state outlives the screen: a new search screen for the same page starts
        // ticked, and the same query then also lists stocks of other exchanges such as NYSE.
        click(search, R.id.chkAllsStock);
        search = start(StockSearchActivity.class, forPage("1"));
        assertTrue(((CheckBox) search.findViewById(R.id.chkAllsStock)).isChecked());
        search(search, "bank");
        assertTrue(results(search).contains("BAC Bank of America Corp NYSE NYSE; "));
    }

    @Test
    public void blankNoMatchAndServerFailureSearches() {
        StockSearchActivity search = start(StockSearchActivity.class, forPage("1"));
        ((EditText) search.findViewById(R.id.eTxtInput)).setText("   ");
        click(search, R.id.btnSearchStock);
        assertEquals(search.getString(R.string.str_preferred_characters), ShadowToast.getTextOfLatestToast());
        assertEquals(0, requestsTo(SEARCH));

        search(search, "nothing like it");
        assertEquals(search.getString(R.string.str_no_stock_found), ShadowToast.getTextOfLatestToast());

        // A good search first fills the list, so the empty list after the failed one shows that a
        // failure clears the old results.
        search(search, "bank");
        StubServer.down = true;
        search(search, "bank");
        assertEquals(search.getString(R.string.str_network_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", results(search));
    }

    @Test
    public void addingAResultStoresItFirstAndTheEditorShowsTheNewCount() {
        // One stored record, so the editor's counter starts at "1/20".
        store().setStockList("1", PUBLIC_BANK);
        StockEditActivity editor = start(StockEditActivity.class, forPage("1"));
        assertEquals("1/20", count(editor));

        click(editor, R.id.btnAddStockItem);
        ShadowActivity.IntentForResult opened = shadowOf(editor).getNextStartedActivityForResult();
        // The search screen is started from the editor's own intent, so it gets the same page
        // extra.
        StockSearchActivity search = start(StockSearchActivity.class, opened.intent);
        search(search, "malayan");
        ((ListView) search.findViewById(R.id.stockList)).performItemClick(null, 0, 0);

        assertEquals("1155 " + search.getString(R.string.str_has_added_success), ShadowToast.getTextOfLatestToast());
        assertTrue(search.isFinishing());
        // The added stock is placed before the ones already on the page.
        assertEquals(MAYBANK + PUBLIC_BANK, store().getNewStockList("1"));
        // Handing the search's result code back to the editor makes it reload, so the counter and
        // adapter now show two rows.
        shadowOf(editor).receiveResult(opened.intent, shadowOf(search).getResultCode(), null);
        assertEquals("2/20", count(editor));
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.rvEditStocks)).getAdapter().getItemCount());
    }

    @Test
    public void aStockAlreadyOnThePageIsRefused() {
        // Maybank already stored, so choosing it only toasts, keeps the screen open and leaves the
        // list as it was.
        store().setStockList("1", MAYBANK);
        StockSearchActivity search = start(StockSearchActivity.class, forPage("1"));
        search(search, "malayan");
        ((ListView) search.findViewById(R.id.stockList)).performItemClick(null, 0, 0);
        assertEquals("1155 " + search.getString(R.string.str_has_existed_in_list), ShadowToast.getTextOfLatestToast());
        assertFalse(search.isFinishing());
        assertEquals(MAYBANK, store().getNewStockList("1"));
    }

    @Test
    public void addButtonRefusesAFullPage() {
        StringBuilder full = new StringBuilder();
        // Fills the page to its limit with records of eight ";"-separated fields, each ended by
        // "@@"; the toast text and the "/20" counters assume the limit is 20.
        for (int i = 0; i < AppConfig.MAX_ROWS_PER_PAGE; i++)
            full.append("/m/s").append(i).append(";KLSE;").append(i).append(";Stock;-;-;-;-@@");
        store().setStockList("2", full.toString());
        StockEditActivity editor = start(StockEditActivity.class, forPage("2"));
        click(editor, R.id.btnAddStockItem);
        // With the page full, the add button starts no search screen at all.
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(editor.getString(R.string.str_the_max_item) + " 20", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Ticks each given adapter position's checkbox; the rows must already be laid out, or the view
     * holder lookup gives null.
     */
    private static void check(StockEditActivity editor, int... rows) {
        RecyclerView list = editor.findViewById(R.id.rvEditStocks);
        for (int row : rows)
            list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.chkStock).performClick();
    }

    /**
     * Clicks delete and returns the dialog that click opened.
     */
    private static Dialog deleteDialog(StockEditActivity editor) {
        click(editor, R.id.btnDeleteStockItem);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteRemovesTheCheckedRowsAfterOk() {
        store().setStockList("1", MAYBANK + PUBLIC_BANK + DOW_JONES + "/m/x;KLSE;7;Seven;-;-;-;-@@");
        StockEditActivity editor = start(StockEditActivity.class, forPage("1"));

        // With nothing ticked, delete only shows a toast.
        click(editor, R.id.btnDeleteStockItem);
        assertEquals("Please check the deleted stock items", ShadowToast.getTextOfLatestToast());

        // Positions 1 and 2 are the second and third records, Public Bank and Dow Jones; the
        // dialog reports 2 and Cancel leaves all 4 stored.
        check(editor, 1, 2);
        Dialog dialog = deleteDialog(editor);
        assertEquals(editor.getString(R.string.str_removed) + ": 2 " + editor.getString(R.string.str_stocks),
                ((TextView) dialog.findViewById(R.id.tvMsg)).getText().toString());
        dialog.findViewById(R.id.btnCancel).performClick();
        assertEquals(4, store().getNewStockCount("1"));

        // OK removes both ticked rows at once, leaving the first and last records and a "2/20"
        // counter.
        deleteDialog(editor).findViewById(R.id.btnOK).performClick();
        assertEquals(MAYBANK + "/m/x;KLSE;7;Seven;-;-;-;-@@", store().getNewStockList("1"));
        assertEquals("2/20", count(editor));
    }

    @Test
    public void draggingARowByItsHandleMovesItAndPauseSavesTheOrder() {
        store().setStockList("1", MAYBANK + PUBLIC_BANK + DOW_JONES);
        // The controller is kept so the same screen can be paused and resumed later.
        ActivityController<StockEditActivity> controller = Robolectric.buildActivity(StockEditActivity.class, forPage("1")).setup();
        RecyclerView list = controller.get().findViewById(R.id.rvEditStocks);
        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.ivStockDragIcon);
        // Touch point 2 px inside the first row's drag handle, in list coordinates: row offset
        // plus handle offset.
        float x = first.getLeft() + handle.getLeft() + 2;
        float y = first.getTop() + handle.getTop() + 2;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of an eighth of a row each reach 1.25 row heights, and the finger lifts there,
        // so the first row ends one place down.
        for (int step = 1; step <= 10; step++)
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 8f, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, x, y + first.getHeight() * 1.25f, 0));
        // Runs the work posted by the drag so the move has settled before the screen is paused.
        shadowOf(Looper.getMainLooper()).idle();

        // Pausing is what writes the new order: Public Bank, Maybank, Dow Jones.
        controller.pause();
        assertEquals(PUBLIC_BANK + MAYBANK + DOW_JONES, store().getNewStockList("1"));

        // The moved rows show their new places, and ticking the moved row marks that stock.
        controller.resume();
        StringBuilder shown = new StringBuilder();
        for (int row = 0; row < 3; row++) {
            View item = list.findViewHolderForAdapterPosition(row).itemView;
            shown.append(((TextView) item.findViewById(R.id.tvNumber)).getText()).append(" ")
                    .append(((TextView) item.findViewById(R.id.tvStockNumber)).getText()).append("; ");
        }
        // Row numbers stay 1 to 3 while the stock numbers follow the new order.
        assertEquals("1 1295; 2 1155; 3 .DJI; ", shown.toString());
        // Row 1 now holds Maybank; deleting it leaves Public Bank and Dow Jones, so a tick marks
        // the stock now shown there, not the one it held before the drag.
        check(controller.get(), 1);
        deleteDialog(controller.get()).findViewById(R.id.btnOK).performClick();
        assertEquals(PUBLIC_BANK + DOW_JONES, store().getNewStockList("1"));
    }

    @Test
    public void moveItemKeepsTheFiveListsAligned() {
        ArrayList numbers = new ArrayList(Arrays.asList("A", "B", "C"));
        ArrayList names = new ArrayList(Arrays.asList("a", "b", "c"));
        ArrayList flags = new ArrayList(Arrays.asList(1, 0, 0));
        ArrayList types = new ArrayList(Arrays.asList("TA", "TB", "TC"));
        ArrayList ids = new ArrayList(Arrays.asList("1", "2", "3"));
        // moveItem(0, 2) takes the first entry out and puts it last, B and C moving up one; each
        // of the five lists gets the same move, so a row's fields stay together.
        new StockEditAdapter(numbers, names, flags, types, ids, holder -> { }).moveItem(0, 2);
        assertEquals(Arrays.asList("B", "C", "A"), numbers);
        assertEquals(Arrays.asList("b", "c", "a"), names);
        assertEquals(Arrays.asList(0, 0, 1), flags);
        assertEquals(Arrays.asList("TB", "TC", "TA"), types);
        assertEquals(Arrays.asList("2", "3", "1"), ids);
    }

    @Test
    public void theExtraFieldsAreKeptThroughASave() {
        // A record whose price, change, percent and time are filled in, not "-".
        String quoted = "/m/07zln7n;KLSE;1155;Malayan Banking Berhad;9.86;+0.06;+0.61%;Dec 16@@";
        store().setStockList("1", quoted + PUBLIC_BANK);
        // Opening and pausing the editor rewrites the list; the filled-in fields must come back
        // unchanged.
        Robolectric.buildActivity(StockEditActivity.class, forPage("1")).setup().pause();
        assertEquals(quoted + PUBLIC_BANK, store().getNewStockList("1"));
    }

    @Test
    public void backFromTheEditorMakesTheMainScreenReloadAndFetch() {
        store().setStockList("1", PUBLIC_BANK);
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // The fetch button is enabled again once the main screen's quote fetch is done.
        waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());
        click(main, R.id.btnEditStock);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("1", opened.intent.getStringExtra("page"));

        // The stored page changes behind the main screen, Maybank added in front, as an edit would
        // leave it.
        store().setStockList("1", MAYBANK + store().getNewStockList("1"));
        StockEditActivity editor = start(StockEditActivity.class, opened.intent);
        // Back from the editor reports RESULT_OK.
        editor.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        // On RESULT_OK the main screen reloads the page and fetches again, so row 0 is now 1155
        // with its fetched price and row 1 keeps Public Bank's.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, null);
        waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());
        ListView list = main.findViewById(R.id.stockList);
        assertEquals("1155", rowText(list, 0, R.id.tvStockNumber));
        assertEquals("9.86", rowText(list, 0, R.id.tvStrikePrice));
        assertEquals("4.35", rowText(list, 1, R.id.tvStrikePrice));
    }

    @Test
    public void suggestionParserAcceptsOnlyCompleteEntriesOfKnownExchanges() {
        String entry = "{\"m\":\"/m/1\",\"t\":\"1155\",\"x\":\"KLSE\",\"c\":\"Maybank\",\"l\":\"1\",\"cp\":\"1\",\"ch\":\"1\"}";
        // Five suggestions: one without an object, one with "m" renamed, one without "ch" so six
        // keys, one on NYSE, and one good entry; only the last is kept.
        String json = "[\"q\",[[\"short\",0,[]],"
                + "[\"no m\",0,[]," + entry.replace("\"m\"", "\"n\"") + "],"
                + "[\"six keys\",0,[]," + entry.replace(",\"ch\":\"1\"", "") + "],"
                + "[\"other exchange\",0,[]," + entry.replace("KLSE", "NYSE") + "],"
                + "[\"good\",0,[]," + entry + "]]]";
        Bundle found = new Bundle();
        assertEquals(1, new SearchSuggestionFetcher(null, "q").parseSuggestions(json, found));
        assertEquals(1, found.getInt("StockSize"));
        assertEquals("/m/1", found.getString("0_id"));
        assertEquals("Maybank", found.getString("0_nq"));

        // An empty array and text that isn't JSON both give 8, not the 1 of the parse above.
        assertEquals(8, new SearchSuggestionFetcher(null, "q").parseSuggestions("[]", new Bundle()));
        assertEquals(8, new SearchSuggestionFetcher(null, "q").parseSuggestions("not json", new Bundle()));
    }
}
