package ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Puts the ad banner at the bottom of a screen and passes the screen's lifecycle on to it.
 */
public class AdManager {

    private final Activity activity;
    private AdView adView;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    /** Adds the banner below the screen's content and loads an ad into it. */
    public void initialize() {
        adView = new AdView(activity);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        adView.pause();
    }

    public void resume() {
        adView.resume();
    }

    public void destroy() {
        adView.destroy();
    }
}
