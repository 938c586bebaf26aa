/*
 * Robolectric tests of WUXIN.Local_HttpGet through the bridge, against a local HttpServer. The
 * server echoes each request's raw query, so a reply's Data shows the query that the GET sent.
 * call checks the bridge's immediate answer, drains the notifications and sorts the resulting
 * events by gzhConfigId.
 */
package www.vscomm.net.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import www.vscomm.net.NetCamera.MainActivity;
import www.vscomm.net.NetCamera.Start;

@RunWith(RobolectricTestRunner.class)
public class WUXINTest {
    private HttpServer server;
    private MainActivity activity;
    private JavaScriptMethod bridge;
    private String url;

    @Before
    public void setUp() throws IOException {
        // Echoes the query; /missing answers 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // With no query the body is "null".
                byte[] body = String.valueOf(exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
                // The body is sent even with a 404.
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.setupActivity(MainActivity.class);
        bridge = Start.bridge(activity);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<JSONObject> call(String param, int replies) throws Exception {
        // The call answers Errno 0 at once; the results arrive only as later notifications.
        assertEquals("{\"Errno\":0}", bridge.jsonCall("{\"Func\":\"WUXIN.Local_HttpGet\",\"Param\":" + param + "}"));
        List<JSONObject> events = new ArrayList<JSONObject>();
        // 1500 ms gives the request threads time to answer.
        for (String text : Start.notifications(activity, 1500)) {
            events.add(new JSONObject(text));
        }
        assertEquals(replies, events.size());
        // The requests run on their own threads and may finish in any order, hence the sort.
        Collections.sort(events, (a, b) -> a.optJSONObject("Param").optString("gzhConfigId").compareTo(b.optJSONObject("Param").optString("gzhConfigId")));
        return events;
    }

    @Test
    public void withNoConfigIdBothConfiguredIdsAreRequested() throws Exception {
        // With no gzhConfigId the test expects two requests, one for each configured id, 158 and
        // 163.
        List<JSONObject> events = call("{\"Url\":\"" + url + "/get\",\"openid\":\"a b\"}", 2);
        String[] ids = {"158", "163"};
        for (int i = 0; i < 2; i++) {
            JSONObject event = events.get(i);
            assertEquals("WUXIN.onEvent", event.getString("Func"));
            assertEquals(0, event.getInt("Errno"));
            assertEquals("HttpGet", event.getJSONObject("Param").getString("Event"));
            assertEquals(ids[i], event.getJSONObject("Param").getString("gzhConfigId"));
            String query = event.getJSONObject("Param").getString("Data");
            // The query holds exactly gzhConfigId and openid: Url never goes in it, and "a b" is
            // encoded as a+b.
            assertEquals(2, query.split("&").length);
            assertEquals(true, query.contains("gzhConfigId=" + ids[i]) && query.contains("openid=a+b"));
        }
    }

    @Test
    public void aGivenConfigIdIsRequestedAloneAndFailuresGiveTheirErrno() throws Exception {
        JSONObject event = call("{\"Url\":\"" + url + "/get\",\"gzhConfigId\":\"7\"}", 1).get(0);
        // A given id produces a single request whose query holds only that id.
        assertEquals("gzhConfigId=7", event.getJSONObject("Param").getString("Data"));

        event = call("{\"Url\":\"" + url + "/missing\",\"gzhConfigId\":\"7\"}", 1).get(0);
        // A 404 comes back as Errno 404 with no Data.
        assertEquals(404, event.getInt("Errno"));
        assertFalse(event.getJSONObject("Param").has("Data"));

        // Binding and then closing leaves a port with nothing listening, so the GET fails to
        // connect and reports -1.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        event = call("{\"Url\":\"http://127.0.0.1:" + closed.getLocalPort() + "/get\",\"gzhConfigId\":\"7\"}", 1).get(0);
        assertEquals(-1, event.getInt("Errno"));
        assertFalse(event.getJSONObject("Param").has("Data"));
    }
}
