/*
 * Builds MainActivity through the full Robolectric setup and prints four things the launch should
 * leave behind: the URL the web view last loaded, the labels of the two site buttons, whether the
 * ad view is visible, and the settings menu item's title. It then takes the activity down through
 * pause, stop and destroy.
 */
package evmerex.dlfbvideo;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would, with Robolectric as its host, and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The toolbar id comes from appcompat's R, not the app's own R.
        Toolbar actionBar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        System.out.println("WebView loaded: " + shadowOf(activity.webview).getLastLoadedUrl());
        System.out.println("Choices: " + ((Button) activity.findViewById(R.id.option_fb)).getText()
                + " | " + ((Button) activity.findViewById(R.id.option_instagram)).getText());
        System.out.println("Ad: " + (activity.findViewById(R.id.adView).getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));
        System.out.println("Menu: " + actionBar.getMenu().findItem(R.id.action_settings).getTitle());
        controller.pause().stop().destroy();
    }
}
