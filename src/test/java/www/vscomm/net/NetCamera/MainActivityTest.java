/*
 * Robolectric tests of the activity's start-up and its bridge, using Start's helpers to find the
 * WebView, its bridge and the scripts it runs. ShadowVLinkClient records what the link init was
 * given.
 */
package www.vscomm.net.NetCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ssudp.ShadowVLinkClient;
import www.vscomm.net.webview.JavaScriptMethod;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsThePageWithTheBridgeAndInitsTheLinkWithTheCountryCode() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Set before setupActivity, because onCreate runs the link init.
        shadowOf(tm).setSimCountryIso("fr");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView view = Start.webView(activity);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
        assertTrue(Start.bridge(activity) instanceof JavaScriptMethod);
        // 33 is France's calling code.
        assertEquals(33, ShadowVLinkClient.countryCode);
        assertEquals(activity.getFilesDir().getPath(), ShadowVLinkClient.logDir);
    }

    @Test
    public void jsonCallAnswersMinusOneForAnUnknownFuncAndForNoJson() {
        JavaScriptMethod bridge = Start.bridge(Robolectric.setupActivity(MainActivity.class));
        // An unknown Func and text that isn't JSON get the same answer.
        assertEquals("{\"Errno\":-1}", bridge.jsonCall("{\"Func\":\"WUXIN.Nothing\",\"Param\":{}}"));
        assertEquals("{\"Errno\":-1}", bridge.jsonCall("not json"));
    }

    @Test
    public void onNotifyFromAnotherThreadReachesThePage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Thread t = new Thread() {
            @Override
            public void run() {
                JavaScriptMethod.onNotify("{\"Event\":\"a\"}");
                try {
                    JavaScriptMethod.onNotify(new JSONObject().put("Event", "b"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
        t.start();
        // Joining first means both posts are queued before the main looper runs.
        t.join();
        // Drains the looper for 300 ms; the two texts come back in the order they were posted.
        List<String> texts = Start.notifications(activity, 300);
        assertEquals(2, texts.size());
        assertEquals("{\"Event\":\"a\"}", texts.get(0));
        // The JSONObject overload sends the object's text.
        assertEquals("{\"Event\":\"b\"}", texts.get(1));
    }
}
