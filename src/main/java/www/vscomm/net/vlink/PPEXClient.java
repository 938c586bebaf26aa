/*
 * Bridges native PPEX messaging to Java. The constructor starts a background thread that polls
 * native messages into one reused 80 KiB buffer, splits off a 56-byte header and passes each
 * message to onMessage. onMessage drops connection-status messages and feeds 16-bit PCM to a 48
 * kHz player that it creates on first use. It sends JSON notifications to the page through
 * JavaScriptMethod.onNotify, wrapping transmitted data in an event object first. Outgoing data
 * goes through brokerSend, which only reaches nodes already registered with addClient.
 */
package www.vscomm.net.vlink;

import android.util.Log;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.audio.HiFiAudioPlay;
import www.vscomm.net.common.JCType;
import www.vscomm.net.webview.JavaScriptMethod;

public class PPEXClient {
    static {
        System.loadLibrary("ssudp");
    }

    final static public byte SID_BROKER = 0;
    final static public byte SID_CTRL = 1;
    final static public byte SID_REAL_AUDIO = 2;
    final static public byte SID_JSON_COMMON = 3;
    final static public byte SID_FTP_DATA = 4;
    final static public byte SID_JSON_TRABSMIT = 5;

    private final String TAG = "PPEXClient";
    /**
     * Maps each node id string to the native client handle returned by ppexClientAdd; brokerSend
     * looks handles up here.
     */
    private HashMap<String, Long> clients = new HashMap<String, Long>();
    /**
     * The player's channel count decides whether a PCM message reuses or replaces it. It is null
     * until the first PCM message and after a disabled player is dropped, and only the polling
     * thread touches it.
     */
    private HiFiAudioPlay audioPlay = null;

    public PPEXClient() {
        PPEXClientWaitMessage();
    }

    /**
     * A node already in the map is not passed to native again, so the first id and password given
     * for it stay in effect; the result is true in every case.
     */
    public boolean addClient(String hNID, String hCID, String hPWD) {
        if (clients.containsKey(hNID)) {
            return true;
        }
        long nClient = VLinkClient.ppexClientAdd(hNID.getBytes(), hCID.getBytes(), hPWD.getBytes());
        clients.put(hNID, nClient);
        return true;
    }

    /**
     * Messages for a node never passed to addClient are dropped silently; the native send result
     * is ignored and true is returned.
     */
    public boolean brokerSend(String nid, int sid, int tag_version, byte[] data, int len) {
        Long nClient = clients.get(nid);
        if (nClient != null) {
            VLinkClient.ppexBrokerSend(nClient, sid, tag_version, data, len);
        }
        return true;
    }

    /**
     * Message type codes carried in the header's sid field share the byte range with the SID_
     * constants above, and onMessage compares them after narrowing sid to a byte.
     */
    final static public byte VMMSG_NULL = 100;
    final static public byte VMMSG_CONNECTING = 101;
    final static public byte VMMSG_DISCONNECT = 102;
    final static public byte VMMSG_IDFERROR = 103;
    final static public byte VMMSG_CONNECTED = 104;
    final static public byte VMMSG_P2P_CONNECTED = 105;
    final static public byte VMMSG_P2P_DISCONNECT = 106;
    final static public byte VMMSG_AUDIO_BUFFER_CLEAR = 112;
    final static public byte VMMSG_JSON_NOTIFY = 111;

    final static public byte VMMSG_PCM_16BIT_2CH = 110;
    final static public byte VMMSG_PCM_16BIT_1CH = 113;

    /**
     * The loop never ends, so each call adds another polling thread; the constructor makes the
     * first call.
     */
    public void PPEXClientWaitMessage() {
        final byte[] msgbuf = new byte[1024 * 80];
        final Thread t = new Thread() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO); //提升服务线程优先级

                while (true) {
                    // The read is offered 20 bytes less than the buffer. A result under 56 cannot
                    // hold the header, and one above the buffer size would overrun it, so both are
                    // skipped.
                    long datalen = VLinkClient.ppexOnMessage(msgbuf, msgbuf.length - 20);
                    if (datalen < 56 || datalen > msgbuf.length) {
                        continue;
                    }
                    // Header layout: nid at byte 0, message type at byte 4, unsigned timestamp at
                    // byte 8, payload from byte 56. For example, a read of 1976 bytes leaves 1920
                    // payload bytes starting at offset 56.
                    datalen -= 56;
                    int nid = JCType.byte2int(msgbuf, 0);
                    int sid = JCType.byte2int(msgbuf, 4);
                    long timestamp = JCType.byte2Uint(msgbuf, 8);

                    onMessage(nid, timestamp, (byte) sid, msgbuf, 56, (int) datalen);
                }
            }
        };
        t.start();
    }

    /**
     * Dispatches on message type. The payload is data[offset, offset+len) inside the shared poll
     * buffer, which the next read overwrites only after this call returns.
     */
    private void onMessage(int nid, long timestamp, byte sid, byte[] data, int offset, int len) {
        if (sid == VMMSG_NULL) {
            return;
        }
        if (sid == VMMSG_CONNECTED ||
                sid == VMMSG_P2P_CONNECTED ||
                sid == VMMSG_P2P_DISCONNECT ||
                sid == VMMSG_CONNECTING ||
                sid == VMMSG_DISCONNECT) {
            return;
        }
        if (sid == VMMSG_AUDIO_BUFFER_CLEAR) {
            if (audioPlay != null) {
                audioPlay.clearBuffer();
            }
            return;
        }
        //收到音频数据 交给声卡播放
        if (sid == VMMSG_PCM_16BIT_1CH) {
            // A player with the other channel count is flushed and destroyed, so mono and stereo
            // samples never go to one output.
            if (audioPlay != null && audioPlay.chs != 1) {
                audioPlay.clearBuffer();
                audioPlay.destroy();
                audioPlay = null;
            }
            if (audioPlay == null) {
                audioPlay = new HiFiAudioPlay(48000, 1);
                audioPlay.play();
            }
            // If the player reports audio disabled, the reference is dropped and this frame is
            // discarded; the next PCM message builds a fresh player.
            if (!audioPlay.audioEnable || audioPlay == null) {
                audioPlay = null;
                return;
            }
            audioPlay.fillAudioBytes(timestamp, data, offset, len);
            return;
        }
        //收到音频数据 交给声卡播放
        if (sid == VMMSG_PCM_16BIT_2CH) {
            if (audioPlay != null && audioPlay.chs != 2) {
                audioPlay.clearBuffer();
                audioPlay.destroy();
                audioPlay = null;
            }
            if (audioPlay == null) {
                audioPlay = new HiFiAudioPlay(48000, 2);
                audioPlay.play();
            }
            if (!audioPlay.audioEnable || audioPlay == null) {
                audioPlay = null;
                return;
            }
            audioPlay.fillAudioBytes(timestamp, data, offset, len);

            return;
        }
        // Common JSON messages are accepted here and not acted on.
        if (sid == SID_JSON_COMMON) {
            // 用户处理
            return;
        }
        // Notify payloads go to the page as raw text in the platform charset; the two type codes
        // differ, so at most one of these two branches runs.
        if (sid == VMMSG_JSON_NOTIFY) {
            String s = new String(data, offset, len);
            JavaScriptMethod.onNotify(s);
        }
        if (sid == SID_JSON_TRABSMIT) {
            String s = new String(data, offset, len);
            onNotifyTransmit(nid, s);
        }
    }

    //数据透传推送
    public void onNotifyTransmit(int nid, String data) {
        // Builds
        // {"Param":{"NID","Event":"Transmit","Data"},"Func":"PPEXClient.onEvent","notify":1} and
        // passes its text to the page; a JSON error is only printed.
        try {
            JSONObject rpt = new JSONObject();
            JSONObject prt = new JSONObject();
            prt.put("NID", nid);
            prt.put("Event", "Transmit");
            prt.put("Data", data);
            rpt.put("Param", prt);
            rpt.put("Func", "PPEXClient.onEvent");
            rpt.put("notify", 1);
            JavaScriptMethod.onNotify(rpt.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //文件列表推送
    public void onNotifyFtpFiles(int nid, JSONObject jsData) {
        // jsData needs an int "ID" and an array "List"; if either is missing, the JSONException is
        // printed and nothing is sent. Unlike the other events, this payload has no notify flag.
        try {
            JSONObject rpt = new JSONObject();
            JSONObject prt = new JSONObject();
            prt.put("ID", jsData.getInt("ID"));
            prt.put("NID", nid);
            prt.put("Event", "GetFiles");
            prt.put("List", jsData.getJSONArray("List"));
            rpt.put("Param", prt);
            rpt.put("Func", "PPEXClient.onEvent");
            Log.e(TAG, rpt.toString());
            JavaScriptMethod.onNotify(rpt.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as the transmit event, with a caller-chosen Event name and Errno 0 added.
     */
    public void onNotifyEvent(int nid, String event) {
        try {
            JSONObject rpt = new JSONObject();
            JSONObject prt = new JSONObject();
            prt.put("NID", nid);
            prt.put("Event", event);
            rpt.put("Param", prt);
            rpt.put("Func", "PPEXClient.onEvent");
            rpt.put("Errno", 0);
            rpt.put("notify", 1);
            JavaScriptMethod.onNotify(rpt.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
