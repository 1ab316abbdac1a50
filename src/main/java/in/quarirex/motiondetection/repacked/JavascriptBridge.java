/*
 * Carries the page's two reports, a motion count and a camera error text, back to the
 * MotionDetection component, which raises them as App Inventor events on its screen.
 */
package in.quarirex.motiondetection.repacked;

import android.webkit.JavascriptInterface;

import in.quarirex.motiondetection.MotionDetection;

/**
 * The page's AndroidInterface. The WebView calls it on a thread of its own, so each call raises
 * the component's event on the activity's UI thread.
 */
public final class JavascriptBridge {
    private MotionDetection detection;

    public JavascriptBridge(MotionDetection detection) {
        this.detection = detection;
    }

    /**
     * The annotation is what lets page script reach this method through the name the page was
     * given.
     */
    @JavascriptInterface
    public final void onMotionDetected(int motionCount) {
        MotionDetection.getActivity(this.detection).runOnUiThread(() -> detection.MotionDetected(motionCount));
    }

    @JavascriptInterface
    public final void onCameraError(String error) {
        MotionDetection.getActivity(this.detection).runOnUiThread(() -> detection.CameraError(error));
    }
}
