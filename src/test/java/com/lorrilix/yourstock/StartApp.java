/*
 * Builds whichever activity the package's launch intent names, found through the PackageManager
 * and Class.forName. It waits until that screen has loaded, then prints its title, the page whose
 * button is disabled and every stock row. Loading counts as done when btnGetStockInfo becomes
 * enabled. TestSupport.waitFor idles the main looper until then and fails after 20 seconds.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.xmystock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as its launcher does, in Robolectric against the stand-in server, and prints what
 * the main screen shows. Not one of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launcher class is not an Activity, instead
        // of allowing an unchecked cast.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.waitFor(() -> main.findViewById(R.id.btnGetStockInfo).isEnabled());

        System.out.println("== " + launcher.getSimpleName() + ": " + ((TextView) main.findViewById(R.id.tvT00Title)).getText());
        int[] pages = { R.id.btnPage1, R.id.btnPage2, R.id.btnPage3 };
        for (int page = 0; page < pages.length; page++) {
            // A disabled page button is taken as the page being shown, and its 1-based number is
            // printed.
            if (!main.findViewById(pages[page]).isEnabled())
                System.out.println("page " + (page + 1));
        }
        ListView list = main.findViewById(R.id.stockList);
        int[] columns = { R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice, R.id.tvChange, R.id.tvChangePercent, R.id.tvTime };
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            StringBuilder line = new StringBuilder();
            for (int column : columns)
                line.append(TestSupport.rowText(list, row, column)).append("  ");
            System.out.println(line.toString().trim());
        }
        System.out.println(list.getAdapter().getCount() + " rows");
    }
}
