/*
 * Runs one HTTP GET off the bridge's thread and reports it to the page. The constructor copies the
 * call's Param and starts the thread at once. run builds a WUXIN.onEvent notification, lets
 * httpGet add the body and choose the Errno, then sends it through JavaScriptMethod.onNotify. Each
 * call gets its own thread, so replies may arrive in any order.
 */
package www.vscomm.net.webview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GETs Param.Url with the other Param keys as the query, on its own thread, and pushes the reply
 * to the page as a WUXIN.onEvent "HttpGet" event.
 */
public class GetThread extends Thread {
    private JSONObject Param;

    public GetThread(JSONObject jObj) throws JSONException {
        // A copy, since the caller writes the next id into the same Param right after.
        Param = new JSONObject(jObj.getJSONObject("Param").toString());
        // Param is set above first, because the thread may read it as soon as it starts.
        start();
    }

    @Override
    public void run() {
        try {
            JSONObject rpt = new JSONObject();
            JSONObject prt = new JSONObject();
            prt.put("Event", "HttpGet");
            // With no gzhConfigId the value is null, and org.json's put then leaves the key out.
            prt.put("gzhConfigId", Param.opt("gzhConfigId"));
            rpt.put("Param", prt);
            rpt.put("Func", "WUXIN.onEvent");
            // prt is already inside rpt, so the Data that httpGet puts in it is sent too.
            rpt.put("Errno", httpGet(prt));
            rpt.put("notify", 1);
            JavaScriptMethod.onNotify(rpt.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the body in prt's "Data" and returns 0; returns a status other than 200 as it is, and
     * -1 when there is no connection.
     */
    private int httpGet(JSONObject prt) throws JSONException {
        try {
            StringBuilder url = new StringBuilder(Param.optString("Url"));
            Iterator<String> keys = Param.keys();
            char sep = '?';
            while (keys.hasNext()) {
                String key = keys.next();
                if (!key.equals("Url")) {
                    url.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=')
                            .append(URLEncoder.encode(Param.optString(key), "UTF-8"));
                    sep = '&';
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                int status = conn.getResponseCode();
                // Any status other than 200 is reported as the Errno, and no Data is set.
                if (status != 200) {
                    return status;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = conn.getInputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                prt.put("Data", body.toString("UTF-8"));
                return 0;
            } finally {
                // Also runs on the non-200 return.
                conn.disconnect();
            }
        } catch (IOException e) {
            // Any IO failure, such as a refused connection or a malformed URL, is reported as -1.
            return -1;
        }
    }
}
