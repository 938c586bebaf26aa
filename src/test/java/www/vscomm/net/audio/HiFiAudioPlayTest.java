/*
 * Robolectric tests of HiFiAudioPlay: what it sends to the page, denoising, clearing, many packets
 * and the idle stop. A listener on ShadowAudioTrack stores every buffer given to a track. Through
 * the release latch it can hold the writing thread inside a write, so a test can act while one
 * buffer is mid-write.
 */
package www.vscomm.net.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import ssudp.ShadowVLinkVoip;
import www.vscomm.net.NetCamera.MainActivity;
import www.vscomm.net.NetCamera.Start;

@RunWith(RobolectricTestRunner.class)
public class HiFiAudioPlayTest {
    private final LinkedBlockingQueue<byte[]> written = new LinkedBlockingQueue<byte[]>();
    private final CountDownLatch firstWrite = new CountDownLatch(1);
    /**
     * Count 0 lets writes pass at once; a test that sets it to 1 holds the writer in its first
     * write until it counts down.
     */
    private CountDownLatch release = new CountDownLatch(0);

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // Runs on the writing thread, so blocking below stalls the player.
                written.add(data);
                firstWrite.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @After
    public void tearDown() {
        // denoiseMode is static, so it is reset for the other tests.
        HiFiAudioPlay.denoiseMode = 0;
    }

    @Test
    public void playedBuffersBringAWaveAndPlayInfoToThePage() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HiFiAudioPlay player = new HiFiAudioPlay(8000, 1);
        player.play();
        for (int i = 0; i < 8; i++) {
            // Each sample i*300 goes in little-endian at offset 1 with length 2, between padding
            // bytes of 9; the wave reads 0,300,...,2100, so only those two bytes are used.
            short sample = (short) (i * 300);
            player.fillAudioBytes(1000 + i, new byte[] {9, (byte) sample, (byte) (sample >> 8), 9}, 1, 2);
        }
        // Drains for 1.6 s; the first text is the wave and the second is PlayInfo.
        List<String> texts = Start.notifications(activity, 1600);
        assertEquals(8, written.size());
        JSONObject wave = new JSONObject(texts.get(0));
        assertEquals("PPEXWavPlayer.onEvent", wave.getString("Func"));
        assertEquals("AudioWave", wave.getJSONObject("Param").getString("Event"));
        assertEquals("[0,300,600,900,1200,1500,1800,2100]", wave.getJSONObject("Param").getJSONArray("Wave").toString());
        JSONObject info = new JSONObject(texts.get(1)).getJSONObject("Param");
        assertEquals("PlayInfo", info.getString("Event"));
        // 1007 is the first argument of the last packet filled.
        assertEquals(1007, info.getLong("Date"));
        assertEquals(0, info.getInt("RemainSec"));
        player.destroy();
    }

    @Test
    public void denoiseModeGoesThroughVLinkVoipAndClearBufferDropsTheQueue() throws Exception {
        // Mode 1 sends each buffer through VLinkVoip, whose calls ShadowVLinkVoip counts.
        HiFiAudioPlay.denoiseMode = 1;
        release = new CountDownLatch(1);
        HiFiAudioPlay player = new HiFiAudioPlay(8000, 1);
        player.play();
        player.fillAudioBytes(1, new byte[] {1, 2}, 0, 2);
        // Returns once the writer is held inside the first write.
        assertTrue(firstWrite.await(2, TimeUnit.SECONDS));
        assertEquals(1, ShadowVLinkVoip.calls);
        // The first buffer is being written; the next two are dropped by the clear.
        player.fillAudioBytes(2, new byte[] {3, 4}, 0, 2);
        player.fillAudioBytes(3, new byte[] {5, 6}, 0, 2);
        player.clearBuffer();
        release.countDown();
        // Only the first buffer is written, with its bytes unchanged.
        assertArrayEquals(new byte[] {1, 2}, written.take());
        assertNull(written.poll(300, TimeUnit.MILLISECONDS));
        player.destroy();
    }

    @Test
    public void packetsFilledWhileTheWorkerPollsAreAllPlayedOnce() throws Exception {
        HiFiAudioPlay player = new HiFiAudioPlay(8000, 1);
        player.play();
        // A busy wait of about 10 µs between fills makes them interleave with the worker's
        // polling; every packet must be written exactly once and none may be left queued.
        for (int i = 0; i < 100000; i++) {
            player.fillAudioBytes(i, new byte[] {1, 2}, 0, 2);
            for (long start = System.nanoTime(); System.nanoTime() - start < 10000; ) { }
        }
        // Waits up to 10 s for all the writes.
        for (int i = 0; i < 100 && written.size() < 100000; i++) {
            Thread.sleep(100);
        }
        assertEquals(100000, written.size());
        assertEquals(0, player.queue.size());
        player.destroy();
    }

    @Test
    public void theIdlePlayerStopsAndIgnoresNewData() throws Exception {
        HiFiAudioPlay player = new HiFiAudioPlay(8000, 1);
        player.play();
        // After 3.6 s without data the player is expected to have turned audioEnable off and to
        // queue nothing more.
        Thread.sleep(3600);
        assertFalse(player.audioEnable);
        player.fillAudioBytes(1, new byte[] {1, 2}, 0, 2);
        assertTrue(player.queue.isEmpty());
    }
}
