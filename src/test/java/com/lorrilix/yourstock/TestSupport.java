package com.lorrilix.yourstock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import config.CurrencySettings;
import stubserver.StubServer;

/** What the app's tests share: the stand-in server, the app's store, waiting for results. */
public final class TestSupport {

    public static void startServer() {
        try {
            StubServer.start();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        StubServer.down = false;
        StubServer.requests.clear();
    }

    /** Stored page records of stocks the stand-in server knows. */
    public static final String MAYBANK = "/m/07zln7n;KLSE;1155;Malayan Banking Berhad;-;-;-;-@@";
    public static final String PUBLIC_BANK = "/m/0cp8wz8;KLSE;1295;Public Bank Berhad;-;-;-;-@@";
    public static final String DOW_JONES = "/m/0cqyw;INDEXDJX;.DJI;Dow Jones Industrial Average;-;-;-;-@@";

    /** How many requests the stand-in server got for paths starting with prefix. */
    public static long requestsTo(String prefix) {
        return StubServer.requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    public static CurrencySettings store() {
        return new CurrencySettings(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of view id in the list's row at position, as the list draws it. */
    public static String rowText(ListView list, int position, int id) {
        shadowOf(list).populateItems();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The button whose text is the given string (for buttons the layout joins by android:onClick). */
    public static View button(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.stream().filter(v -> v instanceof Button).findFirst().get();
    }

    /** Clicks the item of the popup menu the activity showed last. */
    public static void clickMenuItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
