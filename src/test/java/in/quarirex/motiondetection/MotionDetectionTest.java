/*
 * Checks MotionDetection under Robolectric against the example's Screen, which records each event
 * the component raises. Every test builds a fresh screen and component. start() grants the camera
 * permission before Initialize so that the page is built rather than asked for, and returns that
 * page. Other helpers reach into the page's shadow for its bridge, its WebViewClient and its
 * WebChromeClient, so that the tests can act as the page.
 */
package in.quarirex.motiondetection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import in.quarirex.motiondetection.repacked.JavascriptBridge;
import in.quarirex.motiondetection.repacked.PermissionChromeClient;
import in.quarirex.motiondetection.repacked.WebViewErrorClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MotionDetectionTest {
    private MotionDetectionExample.Screen screen;
    private MotionDetection detection;

    /**
     * A fresh screen per test keeps recorded events and layout children from carrying over.
     */
    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(MotionDetectionExample.Screen.class).setup().get();
        detection = new MotionDetection(screen);
    }

    private WebView start() {
        // Without this grant Initialize only asks for the permission and adds no page, as the next
        // tests show.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        detection.Initialize(screen.arrangement);
        return (WebView) screen.layout.getChildAt(0);
    }

    /**
     * Default "back" gives facingMode 'environment'; "Front" is kept as "front" and gives 'user'.
     */
    @Test
    public void cameraFacingChoosesThePageCamera() {
        assertEquals("back", detection.CameraFacing());
        assertTrue(shadowOf(start()).getLastLoadDataWithBaseURL().data.contains("facingMode: 'environment'"));
        detection.CameraFacing("Front");
        assertEquals("front", detection.CameraFacing());
        assertTrue(shadowOf(start()).getLastLoadDataWithBaseURL().data.contains("facingMode: 'user'"));
    }

    @Test
    public void initializeWithoutPermissionOnlyAsksForIt() {
        detection.Initialize(screen.arrangement);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The component asks with request code 1001, and the empty layout shows no page was built
        // yet.
        assertEquals(1001, asked.requestCode);
        assertEquals(0, screen.layout.getChildCount());
    }

    @Test
    public void initializeBuildsThePage() {
        WebView webView = start();
        ShadowWebView page = shadowOf(webView);
        WebSettings settings = webView.getSettings();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().height);
        assertTrue(settings.getJavaScriptEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getAllowFileAccess());
        assertTrue(settings.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertTrue(page.getWebViewClient() instanceof WebViewErrorClient);
        assertTrue(page.getWebChromeClient() instanceof PermissionChromeClient);
        assertTrue(page.getJavascriptInterface("AndroidInterface") instanceof JavascriptBridge);
        // This base URL is also the only origin the chrome client grants the camera to, as the
        // request test shows.
        assertEquals("https://appinventor/", page.getLastLoadDataWithBaseURL().baseUrl);
        // The %facingMode% placeholder must be replaced before the HTML is loaded.
        assertFalse(page.getLastLoadDataWithBaseURL().data.contains("%facingMode%"));
        assertEquals(1, screen.layout.getChildCount());
    }

    private JavascriptBridge bridge() {
        return (JavascriptBridge) shadowOf(start()).getJavascriptInterface("AndroidInterface");
    }

    @Test
    public void pageMotionRaisesMotionDetected() {
        // The event arrives at once because runOnUiThread runs directly on Robolectric's main
        // thread.
        bridge().onMotionDetected(3);
        assertEquals(List.of("MotionDetected [3]"), screen.events);
    }

    @Test
    public void pageCameraFailureRaisesCameraError() {
        bridge().onCameraError("NotAllowedError: Permission denied");
        assertEquals(List.of("CameraError [NotAllowedError: Permission denied]"), screen.events);
    }

    @Test
    public void failedLoadRaisesWebViewError() {
        WebView webView = start();
        // The event carries the error code, description and failing URL, in that order.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://docs.opencv.org/4.5.5/opencv.js");
        assertEquals(List.of("WebViewError [-2, net::ERR_NAME_NOT_RESOLVED, https://docs.opencv.org/4.5.5/opencv.js]"), screen.events);
    }

    /** Records how a request is answered. */
    private static final class Request extends PermissionRequest {
        private final String origin;
        private final String[] resources;
        final List<String> answers = new ArrayList<>();

        Request(String origin, String... resources) {
            this.origin = origin;
            this.resources = resources;
        }

        @Override
        public Uri getOrigin() {
            // A null origin string yields a null Uri, so the origin-less case can be tested.
            return origin == null ? null : Uri.parse(origin);
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            answers.add("grant " + String.join(",", granted));
        }

        @Override
        public void deny() {
            answers.add("deny");
        }
    }

    /**
     * Each call runs start() again, so every request meets a freshly initialized page.
     */
    private List<String> answer(Request request) {
        shadowOf(start()).getWebChromeClient().onPermissionRequest(request);
        return request.answers;
    }

    @Test
    public void pageCameraRequestIsGrantedToThePageAlone() {
        String video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        // The host matches despite its case, and only the video resource is granted while audio is
        // dropped.
        assertEquals(List.of("grant " + video), answer(new Request("https://APPINVENTOR/", audio, video)));
        // A request is denied for another host, the http scheme, a missing origin, or no video
        // resource.
        assertEquals(List.of("deny"), answer(new Request("https://example.com/", video)));
        assertEquals(List.of("deny"), answer(new Request("http://appinventor/", video)));
        assertEquals(List.of("deny"), answer(new Request(null, video)));
        assertEquals(List.of("deny"), answer(new Request("https://appinventor/", audio)));
    }

    @Test
    public void stopDetectionTearsThePageDownOnce() {
        WebView webView = start();
        detection.StopDetection();
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());
        // Loading a new URL after the stop shows that the second StopDetection leaves the page
        // alone.
        webView.loadUrl("https://appinventor/again");
        detection.StopDetection();
        assertEquals("https://appinventor/again", shadowOf(webView).getLastLoadedUrl());
    }
}
