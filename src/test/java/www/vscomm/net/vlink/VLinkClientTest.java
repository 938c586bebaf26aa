/*
 * Robolectric tests of VLinkClient over one link made in setUp: connecting and disconnecting,
 * sending JSON, refusing unknown handles, and PhoneCountry's lookup. A Handler on the main looper
 * records each message's what in events and its arg1 in cs. A test must therefore run the looper,
 * with idle() or Start.notifications, before checking either.
 */
package www.vscomm.net.vlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import www.vscomm.net.NetCamera.MainActivity;
import www.vscomm.net.NetCamera.Start;
import www.vscomm.net.common.VLinkFrameBuffer.Frame;

@RunWith(RobolectricTestRunner.class)
public class VLinkClientTest {
    private MainActivity activity;
    private VLinkClient client;
    /**
     * Message codes in arrival order.
     */
    private final List<Integer> events = new ArrayList<Integer>();
    /**
     * arg1 of the last message, which is the link handle later passed to send and
     * releaseInterface.
     */
    private int cs;
    private Handler handler;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(MainActivity.class);
        client = new VLinkClient();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.what);
                cs = msg.arg1;
            }
        };
        client.registerEventHandle(handler);
        // A nonzero result means the link was made.
        assertTrue(client.create("CID1", "localhost", "pwd", 0) != 0);
    }

    private static void idle() {
        // Runs every task due on the main looper, which delivers queued handler messages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectAndDisconnectReachTheHandlersAndThePage() throws Exception {
        client.connectEnable(1);
        // The stand-in's state notification reaches the page through the polling thread.
        assertEquals(Arrays.asList("{\"CID\":\"CID1\",\"Connect\":1}"), Start.notifications(activity, 300));
        // Draining the notifications also ran the handler, so MSG_CONNECTED has already arrived.
        assertEquals(Arrays.asList(VLinkClient.MSG_CONNECTED), events);
        assertTrue(client.isConnected());
        // triggerEvent reports the current state, now connected, as a status message.
        client.triggerEvent(handler);
        idle();
        assertEquals(VLinkClient.MSG_STS_CONNECTED, (int) events.get(1));

        // Turning the link off delivers MSG_DISCONNECTED, and isConnected turns false.
        client.connectEnable(0);
        idle();
        assertEquals(VLinkClient.MSG_DISCONNECTED, (int) events.get(2));
        assertFalse(client.isConnected());
        client.triggerEvent(handler);
        idle();
        assertEquals(VLinkClient.MSG_STS_DISCONNECTED, (int) events.get(3));
    }

    @Test
    public void sentJsonComesBackAsFramesAndAsAPageNotification() throws Exception {
        client.connectEnable(1);
        // Drains the connect notification so that only the send's text is counted below.
        Start.notifications(activity, 200);
        final List<Frame> frames = new ArrayList<Frame>();
        VLinkClient.OnStreamRecvedListener listener = new VLinkClient.OnStreamRecvedListener() {
            @Override
            public void OnStreamRecved(int cs, Frame frame) {
                frames.add(frame);
            }
        };
        client.addOnStreamRecvedListener(listener);
        // 2480 characters make the JSON span several packets.
        char[] fill = new char[2480];
        Arrays.fill(fill, 'x');
        JSONObject json = new JSONObject().put("Data", new String(fill));
        byte[] text = json.toString().getBytes();
        // 2500 bytes go out as 1019 + 1019 + 462 payload bytes; the result is the last packet's.
        assertEquals(text.length - 2 * 1019 + 5, client.send(cs, json));

        List<String> texts = Start.notifications(activity, 300);
        // The echo reaches the page once, as a TAGID_JSON event naming the link's CID with the
        // sent JSON under Transmit.
        assertEquals(1, texts.size());
        JSONObject param = new JSONObject(texts.get(0)).getJSONObject("Param");
        assertEquals("CID1", param.getString("CID"));
        assertEquals("TAGID_JSON", param.getString("Event"));
        assertEquals(json.toString(), param.getJSONObject("Transmit").toString());
        // The listener gets one frame rebuilt from all the packets, with the payload from byte 5
        // as Frame lays it out.
        assertEquals(1, frames.size());
        assertEquals(VLinkClient.TAGID_JSON, frames.get(0).tag);
        assertEquals(text.length, frames.get(0).size);
        assertArrayEquals(text, Arrays.copyOfRange(frames.get(0).buffer, 5, 5 + text.length));

        // After removal the listener receives nothing more.
        client.removeOnStreamRecvedListener(listener);
        client.send(cs, new JSONObject().put("Cmd", 1));
        idle();
        assertEquals(1, frames.size());
    }

    @Test
    public void sendAndReleaseRefuseAnUnknownLink() throws Exception {
        JSONObject json = new JSONObject().put("Cmd", 1);
        // Before connecting there is no link, so handle 0 is refused.
        assertEquals(-1, client.send(0, json));
        client.connectEnable(1);
        idle();
        // A handle the client doesn't know is refused by both send and release.
        assertEquals(-1, client.send(cs + 100, json));
        assertEquals(-1, client.releaseInterface(cs + 100));
        // newInterface returns the connected link's handle, and releasing that handle answers 1.
        assertEquals(cs, client.newInterface());
        assertEquals(1, client.releaseInterface(cs));
    }

    @Test
    public void localCodeComesFromTheSimOrElseTheLocale() {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("cn");
        assertEquals(86, PhoneCountry.getLocalCode(context));
        // An empty SIM country falls back to the default Locale, here France.
        shadowOf(tm).setSimCountryIso("");
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals(33, PhoneCountry.getLocalCode(context));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
