/*
 * Forwards the WebView's load errors to MotionDetection.WebViewError, which raises them as the
 * WebViewError event.
 */
package in.quarirex.motiondetection.repacked;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.quarirex.motiondetection.MotionDetection;

public final class WebViewErrorClient extends WebViewClient {
    private MotionDetection detection;

    public WebViewErrorClient(MotionDetection detection) {
        this.detection = detection;
    }
    
    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        detection.WebViewError(errorCode, description, failingUrl);
    }
}
