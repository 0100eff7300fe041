package com.google.zxing.client.android;

import android.app.Activity;

/**
 * Stand-in for the camera bar code scanner, a device that is not rebuilt here. It scans nothing:
 * leaving it returns no result. A scan's result reaches the caller as the extra SCAN_RESULT of
 * request code 0.
 */
public class CaptureActivity extends Activity {
}
