/*
 * Handles a JSON call by creating a GetThread for the gzhConfigId in Param, or one per entry in
 * gzhConfigIds when Param has none, then returns a fixed Errno 0 reply.
 */
package www.vscomm.net.webview;

import org.json.JSONException;
import org.json.JSONObject;

public class WUXIN {
    static String [] gzhConfigIds = {"158","163"};
    /*
     * get 方式 在线程中请求
     */
    public static JavaScriptMethod.jsonCallFunction Local_HttpGet = new JavaScriptMethod.jsonCallFunction() {
        @Override
        public String function(JSONObject jObj) throws JSONException {
            // 未指定 gzhConfigId 时, 对每个配置分别请求
            if(!jObj.getJSONObject("Param").has("gzhConfigId")) {
                for (int i = 0;i < gzhConfigIds.length ; i++)
                {
                    jObj.getJSONObject("Param").put("gzhConfigId",gzhConfigIds[i]);
                    new GetThread(jObj);
                }
            } else {//单独请求
                new GetThread(jObj);
            }
            // This reply is returned as soon as the GetThread objects are created, so it does not
            // reflect how the requests turn out.
            return "{\"Errno\":0}";
        }
    };

}
