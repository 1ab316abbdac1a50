/*
 * Drives MotionDetection through one session under Robolectric, as a screen's blocks would. It
 * builds the screen, optionally sets the camera side, and calls Initialize. If a camera permission
 * was asked, it grants it and calls Initialize again. It then reads the loaded page, feeds motion
 * counts to the page's bridge and stops detection. Every event the component raises reaches
 * Screen.dispatchEvent, which prints and records it, so the printed lines show the whole path.
 */
package in.quarirex.motiondetection;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Form;

import in.quarirex.motiondetection.repacked.JavascriptBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does App Inventor's part, as a screen and its blocks would: MotionDetection on a screen with an
 * arrangement. Run with -Dtest=MotionDetectionExample, optionally -Dfacing=front -Dmotion=3,1.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionDetectionExample {

    /** The screen: an arrangement fills it, and its blocks print each event they receive. */
    public static class Screen extends Form {
        final List<String> events = new ArrayList<>();
        LinearLayout layout;
        /**
         * getView reads layout when it is called, so it returns the LinearLayout that onCreate
         * made; before onCreate it gives null.
         */
        final AndroidViewComponent arrangement = new AndroidViewComponent() {
            @Override
            public View getView() {
                return layout;
            }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new LinearLayout(this);
            setContentView(layout);
        }

        @Override
        public boolean dispatchEvent(AndroidNonvisibleComponent component, String eventName, Object... args) {
            String event = eventName + " " + Arrays.toString(args);
            System.out.println("event: " + event);
            events.add(event);
            // True reports the event as handled to whoever dispatched it.
            return true;
        }
    }

    @Test
    public void run() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        MotionDetection detection = new MotionDetection(screen);
        String facing = System.getProperty("facing");
        if (facing != null) {
            detection.CameraFacing(facing);
        }
        detection.Initialize(screen.arrangement);
        // Null means Initialize asked for nothing, so the page should already be loaded and the
        // branch is skipped.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        if (asked != null) {
            System.out.println("permission requested: " + Arrays.toString(asked.requestedPermissions)
                    + ", request code " + asked.requestCode);
            // Granting in the shadow application runs no permission callback, so the second
            // Initialize is made by hand.
            shadowOf(screen.getApplication()).grantPermissions(asked.requestedPermissions);
            System.out.println("the user taps Allow; Initialize again");
            detection.Initialize(screen.arrangement);
        }
        // Relies on Initialize having added the page as the arrangement's first child.
        ShadowWebView page = shadowOf((WebView) screen.layout.getChildAt(0));
        // The regex takes the word inside facingMode: '...' in the loaded HTML, e.g. facingMode:
        // 'environment' gives environment; group(1) needs find() to have matched.
        Matcher mode = Pattern.compile("facingMode: '(\\w+)'").matcher(page.getLastLoadDataWithBaseURL().data);
        mode.find();
        System.out.println("page loaded: facingMode " + mode.group(1)
                + ", base URL " + page.getLastLoadDataWithBaseURL().baseUrl);
        JavascriptBridge bridge = (JavascriptBridge) page.getJavascriptInterface("AndroidInterface");
        // With -Dmotion=3,1 this calls onMotionDetected(3) then onMotionDetected(1); with no
        // property, "" splits to one blank entry, which is skipped.
        for (String count : System.getProperty("motion", "").split(",")) {
            if (!count.isBlank()) {
                // The test runs on Robolectric's main thread, so runOnUiThread in the bridge runs
                // the event at once.
                bridge.onMotionDetected(Integer.parseInt(count.trim()));
            }
        }
        detection.StopDetection();
        System.out.println("stopped: loaded " + page.getLastLoadedUrl() + ", destroyed " + page.wasDestroyCalled());
    }
}
