/*
 * A plain stand-in for the native ssudp library (the maker's link to its cameras and servers):
 * Robolectric shadows of the natives that VLinkClient and PPEXClient call, acting as a device that
 * answers by echo. Not the real library.
 */
package ssudp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import www.vscomm.net.vlink.VLinkClient;

@Implements(VLinkClient.class)
public class ShadowVLinkClient {
    /** What the last global init was told. */
    public static int countryCode;
    public static int logLevel;
    public static String logDir;

    private static int lastHandle;
    /** Link objects and their connections, by handle. */
    private static final Map<Integer, ShadowVLinkClient> handles = new HashMap<>();
    private static final Map<Integer, Integer> retains = new HashMap<>();
    /** The ppex messages, one queue for the process as the library has. */
    private static final LinkedBlockingQueue<byte[]> messages = new LinkedBlockingQueue<>();
    private static final Map<Long, Boolean> ppexClients = new HashMap<>();

    @RealObject
    private VLinkClient real;
    public String cid;
    public int cs;
    public int netstatus;
    public int netmode;
    public boolean destroyed;
    private final ConcurrentLinkedQueue<byte[]> notifications = new ConcurrentLinkedQueue<>();

    private static synchronized int newHandle(ShadowVLinkClient link) {
        handles.put(++lastHandle, link);
        return lastHandle;
    }

    private static synchronized ShadowVLinkClient link(int handle) {
        return handles.get(handle);
    }

    @Implementation
    protected static int vlinkGlobalInitEx(int bufferSize, int code, int loglvl, byte[] logdir, int bTest) {
        countryCode = code;
        logLevel = loglvl;
        logDir = new String(logdir);
        return 0;
    }

    @Implementation
    protected int vlinkClientCreate(byte[] cid, byte[] host, byte[] pwd, int safemode, int maxclient) {
        this.cid = new String(cid);
        return newHandle(this);
    }

    @Implementation
    protected void vlinkDestroy(int obj) {
        ShadowVLinkClient link = link(obj);
        if (link != null) {
            link.destroyed = true;
        }
    }

    @Implementation
    protected void vlinkSetNetInfo(int obj, int status, int mode) {
        ShadowVLinkClient link = link(obj);
        if (link != null) {
            link.netstatus = status;
            link.netmode = mode;
        }
    }

    @Implementation
    protected int vlinkConnect(int obj, int nconnect) {
        ShadowVLinkClient link = link(obj);
        if (link == null) {
            return -1;
        }
        if (nconnect == 1) {
            link.cs = newHandle(link);
            synchronized (ShadowVLinkClient.class) {
                retains.put(link.cs, 0);
            }
            link.onEvent(3, null);
            link.onEvent(1, null);
        } else {
            link.onEvent(-1, null);
        }
        link.notifications.add(("{\"CID\":" + JSONObject.quote(link.cid) + ",\"Connect\":" + nconnect + "}").getBytes());
        return 0;
    }

    private void onEvent(int event, byte[] data) {
        ReflectionHelpers.callInstanceMethod(real, "onEvent", ClassParameter.from(int.class, cs),
                ClassParameter.from(int.class, event), ClassParameter.from(byte[].class, data),
                ClassParameter.from(int.class, data == null ? 0 : data.length));
    }

    @Implementation
    protected int vlinkNotifyRecv(byte[] buf, int len) {
        byte[] text = notifications.poll();
        if (text == null) {
            return 0;
        }
        System.arraycopy(text, 0, buf, 0, text.length);
        return text.length;
    }

    @Implementation
    protected int vlinkGetPacketSize(int cs) {
        return 1024;
    }

    @Implementation
    protected int vlinkSend(int cs, byte[] buf, int len, int timeout) {
        ShadowVLinkClient link = link(cs);
        if (link == null || link.cs != cs) {
            return -1;
        }
        byte[] echo = new byte[len];
        System.arraycopy(buf, 0, echo, 0, len);
        link.onEvent(0, echo);
        return len;
    }

    @Implementation
    protected int vlinkRetain(int cs) {
        return count(cs, 1);
    }

    @Implementation
    protected int vlinkRelease(int cs) {
        return count(cs, -1);
    }

    private static synchronized int count(int cs, int step) {
        Integer n = retains.get(cs);
        if (n == null) {
            return -1;
        }
        retains.put(cs, n + step);
        return n + step;
    }

    @Implementation
    protected static synchronized long ppexClientAdd(byte[] cid, byte[] host, byte[] pwd) {
        long handle = ++lastHandle;
        ppexClients.put(handle, true);
        return handle;
    }

    @Implementation
    protected static int ppexBrokerSend(long nClient, int sid, int tagVersion, byte[] buf, int len) {
        synchronized (ShadowVLinkClient.class) {
            if (!ppexClients.containsKey(nClient)) {
                return -1;
            }
        }
        ByteBuffer msg = ByteBuffer.allocate(56 + len).order(ByteOrder.LITTLE_ENDIAN);
        msg.putInt(0, (int) nClient).putInt(4, sid).putInt(8, (int) (System.currentTimeMillis() / 1000));
        msg.position(56);
        msg.put(buf, 0, len);
        messages.add(msg.array());
        return len;
    }

    @Implementation
    protected static long ppexOnMessage(byte[] buf, int len) throws InterruptedException {
        byte[] msg = messages.poll(100, TimeUnit.MILLISECONDS);
        if (msg == null) {
            return 0;
        }
        System.arraycopy(msg, 0, buf, 0, msg.length);
        return msg.length;
    }
}
