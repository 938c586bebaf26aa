/*
 * A test class that doubles as an entry point and supplies helpers to the other tests. webView and
 * bridge find the activity's WebView and the object registered under "JavaScriptMethod". scripts
 * runs the main looper for a set time and keeps each script the WebView evaluates. notifications
 * turns those scripts back into the texts given to onNotify.
 */
package www.vscomm.net.NetCamera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import www.vscomm.net.webview.JavaScriptMethod;

/**
 * The start, with Robolectric as the Android host: builds MainActivity, hands the JSON in system
 * property "call" to the bridge as the page would, prints the answer, then prints each script the
 * WebView is asked to run for a few seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // With no "call" property the JSON is {}, which has no Func and so answers {"Errno":-1}.
        System.out.println(bridge(activity).jsonCall(System.getProperty("call", "{}")));
        for (String script : scripts(webView(activity), 3000)) {
            System.out.println(script);
        }
    }

    public static WebView webView(MainActivity activity) {
        // setContentView made the WebView the content view's only child.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bridge as the page sees it. */
    public static JavaScriptMethod bridge(MainActivity activity) {
        return (JavaScriptMethod) shadowOf(webView(activity)).getJavascriptInterface("JavaScriptMethod");
    }

    /** Runs the main Looper a task at a time for millis, keeping each script the WebView runs. */
    public static List<String> scripts(WebView view, long millis) {
        List<String> scripts = new ArrayList<String>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Scripts run before this call count as already seen and are not returned.
        String last = shadowOf(view).getLastEvaluatedJavascript();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // While idle it sleeps briefly so posts from other threads can arrive; the loop still
            // ends only when the time runs out.
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            // Runs one task at a time, so each evaluation is read before the next one replaces it.
            looper.runOneTask();
            String script = shadowOf(view).getLastEvaluatedJavascript();
            // Each evaluation is a new String, so identity tells a repeated text apart.
            if (script != last) {
                scripts.add(script);
                last = script;
            }
        }
        return scripts;
    }

    /** The texts handed to the page's onNotify during millis. */
    public static List<String> notifications(MainActivity activity, long millis) throws JSONException {
        List<String> texts = new ArrayList<String>();
        for (String script : scripts(webView(activity), millis)) {
            // Strips onNotify( and ), leaving the quoted literal; wrapped in [ ] it parses as a
            // JSON string, so onNotify("{\"A\":1}") yields {"A":1}.
            texts.add(new JSONArray("[" + script.substring("onNotify(".length(), script.length() - 1) + "]").getString(0));
        }
        return texts;
    }
}
