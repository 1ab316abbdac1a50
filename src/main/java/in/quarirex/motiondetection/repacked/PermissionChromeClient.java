/*
 * Answers the camera page's permission prompts on the UI thread. A prompt is granted only if it
 * comes from an https origin with host appinventor, which is where MotionDetection loads its page,
 * and only for video capture. Every other prompt is denied.
 */
package in.quarirex.motiondetection.repacked;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import in.quarirex.motiondetection.MotionDetection;

public final class PermissionChromeClient extends WebChromeClient {
    private MotionDetection detection;

    public PermissionChromeClient(MotionDetection detection) {
        this.detection = detection;
    }
    
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        MotionDetection.getActivity(this.detection).runOnUiThread(() -> {
            if (isPageOrigin(request.getOrigin())) {
                for (String permission : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(permission)) {
                        request.grant(new String[]{permission});
                        // Grants only the video resource, so audio asked for in the same prompt is
                        // not granted; returning here skips the deny below.
                        return;
                    }
                }
            }
            request.deny();
        });
    }

    private static boolean isPageOrigin(Uri origin) {
        return origin != null
                && "https".equalsIgnoreCase(origin.getScheme())
                && "appinventor".equalsIgnoreCase(origin.getHost());
    }
}
