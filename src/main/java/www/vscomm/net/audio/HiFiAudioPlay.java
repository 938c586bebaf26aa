/*
 * Plays 16-bit PCM audio that a caller pushes in, using a background worker thread that drains a
 * queue into an AudioTrack and can route it through a native denoiser. The constructor calls open,
 * which builds the track in the paused state and starts the worker. Callers then feed chunks with
 * fillAudioBytes and start output with play. While it runs, the worker sends waveform samples and,
 * once per second, the last played date and the seconds still queued, both as JSON notifications.
 * The worker stops itself after three seconds without data or after destroy, and then releases the
 * track.
 */
package www.vscomm.net.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.vlink.VLinkVoip;
import www.vscomm.net.webview.JavaScriptMethod;

public class HiFiAudioPlay{
    private int mOutBufferSize = 0;
    private AudioTrack mAudioTrack = null;
    private volatile boolean isRun = true;
    /**
     * Both counters are in 16-bit samples (bytes / 2): writeLens grows as chunks are queued and
     * readLens as the worker takes them, so their difference is the backlog.
     */
    private volatile long readLens = 0;
    private volatile long writeLens = 0;
    public volatile boolean audioEnable = false;
    public int chs;
    /**
     * Shared by all instances; 0 writes audio unchanged, and any other value sends it through the
     * native denoiser.
     */
    public static int denoiseMode = 0;
    static boolean wrtcinit = false;
    Queue<PCMData> queue = new ConcurrentLinkedQueue<PCMData>();
    /**
     * Set by clearBuffer and read by the worker, so the queue is only emptied on the worker
     * thread.
     */
    volatile boolean clearBufferEnable = false;

    /**
     * Copies the caller's bytes, so the caller may reuse its buffer once fillAudioBytes returns.
     */
    class PCMData{
        public PCMData(long date,byte[] buffer,int offset,int len){
            this.date = date;
            this.buffer = new byte[len];
            System.arraycopy(buffer, offset, this.buffer, 0, len);
        }
        long date;
        byte [] buffer;
    }


    public HiFiAudioPlay(int sampleRate,int Channels){
        open(sampleRate,Channels);
    }

    /**
     * Wraps a batch of samples in a PPEXWavPlayer.onEvent notification with Event AudioWave and
     * passes it to the web view bridge; JSON errors are only printed.
     */
    public void onNotifyWave(int NID,JSONArray Wave){
        try {
            JSONObject para= new JSONObject();
            JSONObject param = new JSONObject();
            param.put("NID", NID);
            param.put("Event", "AudioWave");
            param.put("Wave", Wave);
            para.put("Param",param);
            para.put("Func","PPEXWavPlayer.onEvent");
            para.put("notify", 1);
            JavaScriptMethod.onNotify(para.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the date of the last dequeued chunk and the whole seconds of audio still queued.
     */
    public void onNotifyEvent(long date,int remainSec){
        try {
            JSONObject para= new JSONObject();
            JSONObject param = new JSONObject();
            param.put("Event", "PlayInfo");
            param.put("Date", date);
            param.put("RemainSec", remainSec);
            para.put("Param",param);
            para.put("Func","PPEXWavPlayer.onEvent");
            para.put("notify", 1);
            JavaScriptMethod.onNotify(para.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Channels equal to 2 gives stereo and any other value gives mono, each with its own fixed
     * buffer size; the method returns false only when the track is null.
     */
    public boolean open(final int sampleRate,int channels) {
        chs = channels;
        if(channels == 2)
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    32320, AudioTrack.MODE_STREAM);
        else
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    20340, AudioTrack.MODE_STREAM);

        if(mAudioTrack == null)
            return false;

        audioEnable = true;
        // Starting paused means nothing is audible until play() is called.
        mAudioTrack.pause();

        new Thread() {
            public void run() {
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                JSONArray wave = new JSONArray();
                long timestamp = System.currentTimeMillis();
                long updatestamp = timestamp;
                long lastRecordDate = 0;
                // Reused for every chunk, so denoising allocates no new buffer per chunk.
                byte[] denoised = new byte[8080];
                int waveCount = 0;
                while (isRun) {
                    // Drops the backlog: readLens is set to writeLens so RemainSec falls to zero,
                    // and updatestamp is refreshed so the idle timeout does not fire right after a
                    // clear.
                    if(clearBufferEnable){
                        clearBufferEnable = false;
                        queue.clear();
                        updatestamp = System.currentTimeMillis();
                        readLens = writeLens;
                        lastRecordDate = 0;
                    }
                    PCMData pcm  = queue.poll();
                    if(pcm!=null){
                        lastRecordDate = pcm.date;
                        updatestamp = System.currentTimeMillis();
                        readLens+= pcm.buffer.length/2;
                        if(denoiseMode == 0)
                            mAudioTrack.write(pcm.buffer, 0, pcm.buffer.length);
                        else{
                            // The denoiser's result is treated as a sample count, so ret*2 bytes
                            // are written, and a result of zero or less skips the chunk.
                            int ret = VLinkVoip.WebrtcDenoise(pcm.buffer,denoised, pcm.buffer.length, chs);
                            if(ret > 0)
                                mAudioTrack.write(denoised, 0, ret*2);
                        }

                        // one little-endian sample per buffer feeds the waveform display
                        for (int i = 0; i < pcm.buffer.length; i += pcm.buffer.length) {
                            // Joins the first two bytes, low byte first, into a signed 16-bit
                            // value; for example, bytes 0x34 and 0x12 give 0x1234.
                            short val = 0;
                            val |= (pcm.buffer[i+1]&0xff);
                            val <<= 8;
                            val |= (pcm.buffer[i]&0xff);
                            wave.put(val);
                            waveCount++;
                            // Every eight samples go out as one AudioWave notification, and then a
                            // new array is started.
                            if(waveCount >= 8){
                                onNotifyWave(0, wave);
                                wave = new JSONArray();
                                waveCount = 0;
                            }
                        }
                    }else{
                        try {
                            // When the queue is empty the worker checks again every 100 ms instead
                            // of blocking.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    long now = System.currentTimeMillis();
                    // More than 3000 ms since the last chunk or clear ends the loop, so the player
                    // shuts down on its own when data stops arriving.
                    if(now - updatestamp > 3000)
                        isRun = false;

                    if((now - timestamp) >= 1000){
                        // Backlog in samples divided by samples per second; for example, 48000
                        // queued samples at 16000 Hz mono report 3 seconds.
                        onNotifyEvent(lastRecordDate,(int) (writeLens - readLens)/(sampleRate * chs));
                        timestamp = now;
                    }
                }
                // Clearing audioEnable first makes fillAudioBytes drop new data before the queue
                // is emptied and the track is released.
                audioEnable = false;
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                queue.clear();
                close();
            }
        }.start();
        return true;
    }

    /**
     * Only raises a flag; the worker clears the queue on its next pass.
     */
    public void clearBuffer(){
        clearBufferEnable = true;
    }

    /**
     * Queues len bytes of receivedBuffer from offset. Data is ignored once the worker has stopped.
     */
    public void fillAudioBytes(long date, byte[] receivedBuffer, int offset,int len) {
        if (audioEnable) {
            queue.add(new PCMData(date, receivedBuffer, offset, len));
            // Counts len/2 samples, the same unit as the worker's readLens.
            writeLens+= len/2;
        }
    }

    /**
     * Pauses and then flushes, so audio already in the track is thrown away, not resumed later;
     * does nothing once the worker has stopped.
     */
    public void pause(){
        if (audioEnable) {
            if (mAudioTrack != null
                    && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.pause();
                mAudioTrack.flush();
            }
        }
    }

    /**
     * Starts the track only while the worker is running and the track is not already playing.
     */
    public void play(){
        if (audioEnable) {
            if (mAudioTrack != null
                    && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
        }
    }

    /**
     * Called by the worker after its loop ends; setting the field to null makes pause and play
     * skip the released track.
     */
    private void close() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * Only signals the worker; the track is released later by the worker's own cleanup, after its
     * 300 ms wait.
     */
    public void destroy() {
        isRun = false;
    }


}
