/*
 * Drives the activity's PPEXClient with brokerSend and its notify callbacks, and checks what
 * reaches the page and the audio track. Page messages come back as onNotify texts read with
 * Start.notifications. PCM messages reach a player whose writes a ShadowAudioTrack listener
 * records.
 */
package www.vscomm.net.vlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import www.vscomm.net.NetCamera.MainActivity;
import www.vscomm.net.NetCamera.Start;

/** One test: the ppex message queue is process-wide, so the JVM holds one PPEXClient. */
@RunWith(RobolectricTestRunner.class)
public class PPEXClientTest {
    @Test
    public void messagesAreDispatchedToThePageAndThePlayer() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PPEXClient client = activity.ppexClient;
        // Only N1 is added, so messages for N2 have nowhere to go.
        assertTrue(client.addClient("N1", "C1", "P1"));
        // A transmit reaches the page as a PPEXClient.onEvent "Transmit" event carrying the data
        // as text.
        client.brokerSend("N1", PPEXClient.SID_JSON_TRABSMIT, 0, "hello".getBytes(), 5);
        // A JSON notify is passed to the page exactly as sent.
        client.brokerSend("N1", PPEXClient.VMMSG_JSON_NOTIFY, 0, "{\"A\":1}".getBytes(), 7);
        client.brokerSend("N2", PPEXClient.VMMSG_JSON_NOTIFY, 0, "{\"B\":2}".getBytes(), 7);
        List<String> texts = Start.notifications(activity, 500);
        // Three sends give only two texts, because the N2 message produces nothing.
        assertEquals(2, texts.size());
        JSONObject transmit = new JSONObject(texts.get(0));
        assertEquals("PPEXClient.onEvent", transmit.getString("Func"));
        assertEquals("Transmit", transmit.getJSONObject("Param").getString("Event"));
        assertEquals("hello", transmit.getJSONObject("Param").getString("Data"));
        // The event names the client by a nonzero numeric NID.
        assertTrue(transmit.getJSONObject("Param").getInt("NID") != 0);
        assertEquals("{\"A\":1}", texts.get(1));

        client.onNotifyFtpFiles(7, new JSONObject("{\"ID\":3,\"List\":[\"a.jpg\"]}"));
        // A list with no ID gives no event, so these three calls produce two texts.
        client.onNotifyFtpFiles(7, new JSONObject("{\"List\":[]}"));
        client.onNotifyEvent(7, "Online");
        texts = Start.notifications(activity, 200);
        assertEquals(2, texts.size());
        // Compared as exact text, so key order matters.
        assertEquals("{\"Param\":{\"ID\":3,\"NID\":7,\"Event\":\"GetFiles\",\"List\":[\"a.jpg\"]},\"Func\":\"PPEXClient.onEvent\"}", texts.get(0));
        // Unlike GetFiles, the Online event carries Errno 0 and notify 1.
        assertEquals("{\"Param\":{\"NID\":7,\"Event\":\"Online\"},\"Func\":\"PPEXClient.onEvent\",\"Errno\":0,\"notify\":1}", texts.get(1));

        final LinkedBlockingQueue<Object[]> written = new LinkedBlockingQueue<Object[]>();
        // Added after the page checks, so only the PCM writes below are recorded.
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                written.add(new Object[] {data, format});
            }
        });
        byte[] mono = {1, 2, 3, 4};
        // Mono PCM is written unchanged on a one-channel track.
        client.brokerSend("N1", PPEXClient.VMMSG_PCM_16BIT_1CH, 0, mono, mono.length);
        // Waits up to 2 s; a missing write fails the test.
        Object[] write = written.poll(2, TimeUnit.SECONDS);
        assertArrayEquals(mono, (byte[]) write[0]);
        assertEquals(1, ((AudioFormat) write[1]).getChannelCount());
        // A change to two channels replaces the player with a two-channel one.
        byte[] stereo = {5, 6, 7, 8};
        client.brokerSend("N1", PPEXClient.VMMSG_PCM_16BIT_2CH, 0, stereo, stereo.length);
        write = written.poll(2, TimeUnit.SECONDS);
        assertArrayEquals(stereo, (byte[]) write[0]);
        assertEquals(2, ((AudioFormat) write[1]).getChannelCount());
    }
}
