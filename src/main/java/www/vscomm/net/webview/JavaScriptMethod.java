/*
 * Links the page and Java in both directions. jsonCall parses the page's JSON, looks up its Func
 * in a static table and returns that function's answer. onNotify posts texts to the page from any
 * thread, through the last WebView handed to the constructor.
 */
package www.vscomm.net.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's bridge, added to the WebView as "JavaScriptMethod": jsonCall runs the function
 * registered under the call's "Func", and onNotify hands JSON texts to the page's onNotify.
 */
public class JavaScriptMethod {
    public interface jsonCallFunction {
        String function(JSONObject jObj) throws JSONException;
    }

    /**
     * Shared by all bridges and filled once when the class loads.
     */
    static HashMap<String, jsonCallFunction> functions = new HashMap<String, jsonCallFunction>();
    static {
        functions.put("WUXIN.Local_HttpGet", WUXIN.Local_HttpGet);
    }

    /**
     * Volatile because the UI thread sets it and worker threads read it in onNotify.
     */
    private static volatile WebView webView = null;

    public JavaScriptMethod(WebView view) {
        webView = view;
    }

    /**
     * Answers {"Errno":-1} for an unknown Func and for text that is no JSON object.
     */
    @JavascriptInterface
    public String jsonCall(String json) {
        try {
            JSONObject jObj = new JSONObject(json);
            // A missing Func reads as "", which matches no entry.
            jsonCallFunction func = functions.get(jObj.optString("Func"));
            if (func != null) {
                return func.function(jObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "{\"Errno\":-1}";
    }

    public static void onNotify(JSONObject jObj) {
        onNotify(jObj.toString());
    }

    /**
     * Callable from any thread; the text is dropped while there is no WebView.
     */
    public static void onNotify(final String text) {
        // Read once, so the null check and the post use the same view.
        final WebView view = webView;
        if (view == null) {
            return;
        }
        // evaluateJavascript runs on the WebView's thread, and posts made from one thread reach
        // the page in order.
        view.post(new Runnable() {
            @Override
            public void run() {
                // quote makes the text a string literal, so the page gets the text itself:
                // {"Event":"a"} is sent as onNotify("{\"Event\":\"a\"}").
                view.evaluateJavascript("onNotify(" + JSONObject.quote(text) + ")", null);
            }
        });
    }
}
