/*
 * Shows the bundled page in a WebView whose scripts can call jsonCall on a JavaScriptMethod
 * bridge, then starts the link library and this process's PPEXClient. The bridge is added before
 * the page loads, so the page finds it from its first script.
 */
package www.vscomm.net.NetCamera;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import www.vscomm.net.vlink.PPEXClient;
import www.vscomm.net.vlink.VLinkClient;
import www.vscomm.net.webview.JavaScriptMethod;

/**
 * The app's screen: the page in a WebView with the JavaScriptMethod bridge, and the link
 * library set going.
 */
public class MainActivity extends Activity {
    /** The one PPEXClient of the process: the native message queue is process-wide. */
    public PPEXClient ppexClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge's constructor keeps this WebView in a static field, where every onNotify text
        // is posted.
        webView.addJavascriptInterface(new JavaScriptMethod(webView), "JavaScriptMethod");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");

        new VLinkClient().vlinkGolbalInit(this, getFilesDir().getPath(), 0);
        ppexClient = new PPEXClient();
    }
}
