/*
 * Runs camera motion detection inside a WebView that Initialize builds and adds to a given view's
 * layout. The page is an inline HTML string. It opens the camera chosen by CameraFacing, compares
 * successive grayscale frames and reports how many regions moved through the AndroidInterface
 * bridge. The chrome and view clients handle the page's camera prompt and its load errors.
 * Initialize first calls StopDetection, so this component keeps at most one live WebView.
 */
package in.quarirex.motiondetection;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.EventDispatcher;

import in.quarirex.motiondetection.repacked.WebViewErrorClient;
import in.quarirex.motiondetection.repacked.PermissionChromeClient;
import in.quarirex.motiondetection.repacked.JavascriptBridge;

public class MotionDetection extends AndroidNonvisibleComponent {


    /**
     * Host activity, used for the permission check and WebView construction, and handed out
     * through getActivity so the chrome client can run on the UI thread.
     */
    private final Activity activity;
    private WebView webView;
    private boolean detecting = false;
    /**
     * Only "front" selects the user-facing camera; any other value selects the rear one.
     */
    private String cameraFacing = "back";
    
    public MotionDetection(ComponentContainer container) {
        super(container.$form());
        this.activity = container.$context();
    }

    public void CameraFacing(String facing) {
        // Lowercasing lets "Front" match the check in Initialize; a null argument throws
        // NullPointerException.
        this.cameraFacing = facing.toLowerCase();
    }

    public String CameraFacing() {
        return this.cameraFacing;
    }

    public void Initialize(AndroidViewComponent view) {
        
        // Without the CAMERA grant this only requests it and returns without building anything, so
        // Initialize has to be called again once permission is given.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
        PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(
            activity,
            new String[]{Manifest.permission.CAMERA},
            1001
        );
        return;
    }
        
        // Initialize WebView with WebRTC support, after tearing down the page of an earlier call
        StopDetection();
        webView = new WebView(activity);
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        
        // Configure WebView settings
        webView.setWebViewClient(new WebViewErrorClient(this));
        // The chrome client answers the page's getUserMedia prompt; if it denies, the page's catch
        // reports a camera error.
        webView.setWebChromeClient(new PermissionChromeClient(this));
        
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Lets the video element's autoplay start the stream without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Inject JavaScript interface
        webView.addJavascriptInterface(new JavascriptBridge(this), "AndroidInterface");

            // Once OpenCV loads, the script handles every second animation frame (frameCounter 1
            // is skipped, 2 is processed). It turns the frame gray and takes its absolute
            // difference from the previous gray frame, and pixels differing by more than 25 become
            // white. Only outer contours whose boxes are over 30 pixels in both width and height
            // are drawn and counted. A nonzero count goes to onMotionDetected. The processing flag
            // prevents overlapping runs, and Mats are deleted by hand because OpenCV.js does not
            // garbage-collect them.
            String html = "<!DOCTYPE html><html><head>" +
                                "<meta charset=\"UTF-8\">" +
                                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                                "<title>Motion Detection</title>" +
                                "<script async src=\"https://docs.opencv.org/4.5.5/opencv.js\" onload=\"onOpenCvReady()\"></script>" +
                                "<style>body { margin: 0; overflow: hidden; }#video, #canvas { position: absolute; width: 100%; height: 100%; object-fit: cover; }</style>" +
                                "</head><body>" +
                                "<video id=\"video\" autoplay playsinline></video>" +
                                "<canvas id=\"canvas\"></canvas>" +
                                "<script>let video = document.getElementById('video');let canvas = document.getElementById('canvas');let ctx = canvas.getContext('2d');let streaming = false;let prevFrame = null;let processing = false;let frameCounter = 0;const FRAME_SKIP = 2;function onOpenCvReady() {  console.log('OpenCV loaded');  startCamera();}function startCamera() {  navigator.mediaDevices.getUserMedia({ video: { facingMode: '%facingMode%' } })    .then(stream => {      video.srcObject = stream;      video.onloadedmetadata = () => {        video.play();        streaming = true;        requestAnimationFrame(processVideo);      };    })    .catch(err => {      console.error('Camera error:', err);      AndroidInterface.onCameraError(err.toString());    });}function processVideo() {  if (!streaming || processing) return;  processing = true;  frameCounter++;  if (frameCounter % FRAME_SKIP !== 0) {    processing = false;    requestAnimationFrame(processVideo);    return;  }  canvas.width = video.videoWidth;  canvas.height = video.videoHeight;  ctx.drawImage(video, 0, 0, canvas.width, canvas.height);  let srcMat = cv.imread(canvas);  let grayMat = new cv.Mat();  cv.cvtColor(srcMat, grayMat, cv.COLOR_RGBA2GRAY);  if (prevFrame) {    let diffMat = new cv.Mat();    cv.absdiff(prevFrame, grayMat, diffMat);    cv.threshold(diffMat, diffMat, 25, 255, cv.THRESH_BINARY);    let contours = new cv.MatVector();    let hierarchy = new cv.Mat();    cv.findContours(diffMat, contours, hierarchy, cv.RETR_EXTERNAL, cv.CHAIN_APPROX_SIMPLE);    let motionCount = 0;    for (let i = 0; i < contours.size(); i++) {      let contour = contours.get(i);      let rect = cv.boundingRect(contour);      contour.delete();      if (rect.width > 30 && rect.height > 30) {        motionCount++;        ctx.strokeStyle = '#FF0000';        ctx.lineWidth = 2;        ctx.strokeRect(rect.x, rect.y, rect.width, rect.height);      }    }    if (motionCount > 0) {      AndroidInterface.onMotionDetected(motionCount);    }    diffMat.delete();    contours.delete();    hierarchy.delete();  }  if (prevFrame) prevFrame.delete();  prevFrame = grayMat.clone();  srcMat.delete();  grayMat.delete();  processing = false;  requestAnimationFrame(processVideo);}</script>" +
                                "</body></html>";


        // Fills the facingMode placeholder: "front" gives "user", anything else gives
        // "environment". The page is then loaded under an https base URL with host appinventor,
        // which is the origin PermissionChromeClient accepts.
        html = html.replace("%facingMode%", 
        this.cameraFacing.equals("front") ? "user" : "environment");
        // Load HTML with correct MIME type
        webView.loadDataWithBaseURL("https://appinventor/", html, "text/html", "UTF-8", null);
        
        // Add WebView to the UI
        ((ViewGroup)view.getView()).addView(webView);
    }

    // Event handlers
    public void MotionDetected(int motionCount) {
        // The page sends only nonzero counts.
        EventDispatcher.dispatchEvent(this, "MotionDetected", motionCount);
    }

    public void CameraError(String error) {
        EventDispatcher.dispatchEvent(this, "CameraError", error);
    }

    public void WebViewError(int errorCode, String description, String failingUrl) {
        // Called by WebViewErrorClient; passes the WebView's code, description and failing URL
        // through unchanged.
        EventDispatcher.dispatchEvent(this, "WebViewError", errorCode, description, failingUrl);
    }

    /**
     * Loading about:blank before destroy tears down the page's camera stream and frame loop, and
     * the WebView leaves its layout. Setting the field to null makes repeated calls do nothing.
     */
    public void StopDetection() {
        if (webView != null) {
            webView.loadUrl("about:blank");
            if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        detecting = false;
    }

    public static Activity getActivity(MotionDetection detection) {
        return detection.activity;
    }
}
