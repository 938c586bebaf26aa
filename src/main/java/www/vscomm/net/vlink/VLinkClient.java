/*
 * Wraps one native vlink client and its current connection handle. Native events turn into
 * messages on a main-looper Handler. That handler records connect state and packet size, parses
 * data into frames for stream listeners and JSON notifications, and copies every other message to
 * the registered Handlers. Outgoing data goes through send, which splits it into packets with
 * 5-byte headers and works only after MSG_CONNECTED has set the handle. create must run first for
 * connectEnable, setNetInfo and destroy to act on a real native object.
 */
package www.vscomm.net.vlink;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import www.vscomm.net.common.JCType;
import www.vscomm.net.common.VLinkFrameBuffer;
import www.vscomm.net.common.VLinkFrameBuffer.Frame;
import www.vscomm.net.webview.JavaScriptMethod;

/**
 * Java side of the native vlink link. onEvent and onJavaNotify are private and have no Java caller
 * in this class. The constructor starts a thread that polls native notifications until destroy.
 */
public class VLinkClient {
	static {
		System.loadLibrary("ssudp");
	}
	
	private native int vlinkSetNotify();
    public static native byte[] vlinkAppApiJsonCall(String in);

	private native int vlinkRetain(int vlinkCs);
	private native int vlinkRelease(int vlinkCs);
	private static native int vlinkGlobalInit(int buffer_size, int countryCode);
	private static native int vlinkGlobalInitEx(int buffer_size, int countryCode, int loglvl, byte[] logdir, int bTest);

	private native int vlinkClientCreate(byte[] cid, byte[] host, byte[] pwd, int safemode, int maxclient);
	private native void vlinkDestroy(int obj);

	private native void vlinkSetNetInfo(int obj, int netstatus, int netmode);
	private native int vlinkConnect(int obj, int nconnect);

	private native int vlinkNotifyRecv(byte[] buf, int len);
	private native int vlinkGetPacketSize(int cs);
	private native int vlinkSend(int cs, byte[] buf, int len, int timeout);
	private native int vlinkClose(int cs);
	
	public static native long	ppexClientAdd(byte[] cid, byte[] host, byte[] pwd);
	public static native int	ppexBrokerSend(long nClient, int sid, int tag_version, byte[] buf, int len);
	public static native long	ppexOnMessage(byte[] buf, int len);
	
	/**
	 * These what codes are posted on the internal handler and then copied to registered Handlers.
	 */
	public static final int MSG_DATA							= 990106;
	public static final int MSG_REMOVE_EVENT_HANDLE				= 990108;
	public static final int MSG_ADD_EVENT_HANDLE				= 990107;
	public static final int MSG_TICKS 							= 990105;
	public static final int MSG_CONNECTED 						= 990102;
	public static final int MSG_DISCONNECTED 					= 990103;
	public static final int MSG_STS_CONNECTED					= 990110;
	public static final int MSG_STS_DISCONNECTED				= 990111;
	public static final int MSG_STS_OFFLINE						= 990112;
	public static final int MSG_STS_ONLINE						= 990113;
	public static final int MSG_STS_PWDERROR					= 990114;   //密码错误
	public static final int MSG_CLIENT_IDLE						= 990109;	//收不到数据消息
	/**
	 * Frame tag for JSON bodies; the listener pass checks for it, and the one-argument JSON send
	 * uses it.
	 */
	public static final byte TAGID_JSON							= (byte)0x90;

	/**
	 * Passed to every vlinkClientCreate call; nothing in this class changes it from 0.
	 */
	private static int vlinkMaxClient = 0;
	private final String TAG = "VLinkClient";

	private ArrayList<Handler> handlerArrayList;
	private Handler handler;
	/**
	 * Connection handle, set on the main thread by MSG_CONNECTED; it stays 0 until then, and send
	 * refuses to run while it is 0.
	 */
	private int vlinkCs;
	private int vlinkObj;
	private boolean vlinkConnected;
	/**
	 * Largest packet, header included, read from native on each connect; send sizes its chunk
	 * buffer from it.
	 */
	private int vlinkPacketSize;
	/**
	 * Native event codes that onEvent switches on; negative values report failures.
	 */
	private final int VLINK_EVENT_DATA 	= 0;
	private final int VLINK_EVENT_CONNECT = 1;
	private final int VLINK_EVENT_TRY_CONNECT = 2;
	private final int VLINK_EVENT_NEW_CS = 3;
	private final int VLINK_EVENT_BUFFER_FULL = 4;
	private final int VLINK_EVENT_BUFFER_VALUED = 5;
	private final int VLINK_EVENT_HOST_ONLINE = 6;
	private final int VLINK_EVENT_HOST_OFFLINE = 7;
	private final int VLINK_EVENT_IDLE = 20;

	private final int VLINK_EVENT_DISCONNECT = -1;
	private final int VLINK_EVENT_REMOTE_MEMORY_ERROR = -2;
	private final int VLINK_EVENT_LOCAL_MEMORY_ERROR = -3;
	private final int VLINK_EVENT_NOTCONNECT = -4;
	private final int VLINK_EVENT_PWD_ERROR = -10;
    private final int VLINK_EVENT_CONNECT_FULL = -11;

	private JSONObject jsUUID;
	private VLinkFrameBuffer baseFrame;
	private final int MAX_CALLBACK = 6;
	private OnStreamRecvedListener[] mOnStreamRecvedListener;
	/**
	 * Slot states for mOnStreamRecvedListener: 0 free, 1 active, 2 removed but not yet cleared.
	 */
	private int[] listenerArray;
	/**
	 * Volatile because destroy writes it from the caller's thread while the poll thread reads it.
	 */
	private volatile boolean notifyRun = true;
	public String str_cid;
    public String str_pwd;
	public String linkSts;
	
	public interface OnStreamRecvedListener{
		void  OnStreamRecved(int cs, Frame frame);
	}
	
	public VLinkClient() {
		listenerArray = new int[MAX_CALLBACK];
		mOnStreamRecvedListener = new OnStreamRecvedListener[MAX_CALLBACK];
		handlerArrayList = new ArrayList<Handler>();
		baseFrame = new VLinkFrameBuffer();
		// All message work runs on the main thread, so vlinkCs, vlinkPacketSize and baseFrame are
		// updated there.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Data messages go only to stream listeners and are never copied to registered
				// Handlers.
				if (msg.what == MSG_DATA) {
					byte[] netdata = msg.getData().getByteArray("netdata");
					streamRecvedListener(netdata, netdata.length);
					return;
				}
				if (msg.what == MSG_CONNECTED) {
					vlinkCs = msg.arg1;
					// The packet size is fetched once per connect and drives the chunking in send.
					vlinkPacketSize = vlinkGetPacketSize(vlinkCs);
					vlinkConnected = true;
				}
				else if (msg.what == MSG_DISCONNECTED) {
					vlinkConnected = false;
				}
				// Every other message, connect and disconnect included, reaches the registered
				// Handlers after the state above is updated.
				eventHandle(msg, msg.arg1);
			}
		};
		notifyRecvThread();
	}

	public int create(String cid, String host, String pwd, int safemode) {
		str_cid = cid;
		str_pwd = pwd;
		// str_cid is kept for the CID field of notifications; the returned native object is kept
		// for later native calls.
		vlinkObj = vlinkClientCreate(cid.getBytes(), host.getBytes(), pwd.getBytes(), safemode, vlinkMaxClient);
		return vlinkObj;
	}
	
	/**
	 * A listener already present is not added twice. The last free slot found is used. When all
	 * six slots are taken, the call is logged and ignored. A slot marked 2 becomes free only after
	 * the next streamRecvedListener pass; adding its listener again before then makes it active.
	 */
	public void addOnStreamRecvedListener(VLinkClient.OnStreamRecvedListener listener) {
		synchronized (this) {
			int nullEle = MAX_CALLBACK;
			for (int i = 0; i < MAX_CALLBACK; i++) {
				if (mOnStreamRecvedListener[i] == listener) {
					listenerArray[i] = 1;
					return;
				}
				else if (listenerArray[i] == 0) {
					nullEle = i;
				}
			}

			if (nullEle == MAX_CALLBACK) {
				Log.e(TAG, "addOnStreamRecvedListener full");
			}
			else {
				mOnStreamRecvedListener[nullEle] = listener;
				listenerArray[nullEle] = 1;
			}
		}
	}

	/**
	 * Only marks the slot; streamRecvedListener clears it on its next pass and skips it there, so
	 * the listener gets no frames from that pass on.
	 */
	public void removeOnStreamRecvedListener(OnStreamRecvedListener listener) {
		synchronized (this) {
			for (int i = 0; i < MAX_CALLBACK; i++) {
				if (mOnStreamRecvedListener[i] == listener && listenerArray[i] == 1) {
					listenerArray[i] = 2;
				}
			}
		}
	}

	private void streamRecvedListener(byte[] netdata, int nread) {

		// parse returns the frame count, and frames are read back from baseFrameArray by index, so
		// JSON handling and every listener see the same frames.
		int nframe = baseFrame.parse(netdata, nread);
		
		for (int i = 0; i < nframe; i++) {
			Frame f = baseFrame.baseFrameArray.get(i);
			if (f.tag == TAGID_JSON) {
				//收到JSON数据 通知给用户程序
				try {
					// The JSON body is read from byte 5 of the frame buffer for f.size bytes; bad
					// JSON is printed and skipped.
					onNotifyJson("TAGID_JSON", new JSONObject(new String(f.buffer, 5, f.size)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Pending removals are cleared first, so those slots miss this batch; each remaining
		// listener gets every frame in order, tagged with the current handle.
		for (int listN = 0; listN < MAX_CALLBACK; listN++) {
			if (listenerArray[listN] == 2) {
				listenerArray[listN] = 0;
				mOnStreamRecvedListener[listN] = null;
				continue;
			}
			if (mOnStreamRecvedListener[listN] != null) {
				for (int i = 0; i < nframe; i++) {
					mOnStreamRecvedListener[listN].OnStreamRecved(vlinkCs, baseFrame.baseFrameArray.get(i));
				}
			}
		}
	}

	/**
	 * Each Handler gets its own copy because an Android Message can be queued only once; arg1 is
	 * set to cs before copying.
	 */
	private void eventHandle(Message msg, int cs) {
		msg.arg1 = cs;
		Iterator<Handler> iterator = handlerArrayList.iterator();
		while(iterator.hasNext()){
			Handler hd = iterator.next();
			Message tmpmsg = hd.obtainMessage();
			tmpmsg.copyFrom(msg);
			hd.sendMessage(tmpmsg);
		}
	}

	/**
	 * Duplicates are ignored, so each Handler receives each event once.
	 */
	public void registerEventHandle(Handler _handle) {
		synchronized(this) {
			if (!handlerArrayList.contains(_handle)) {
				handlerArrayList.add(_handle);
			}
		}
	}
	
	public void unRegisterEventHandle(Handler _handle) {
		synchronized(this) {
			if (handlerArrayList.contains(_handle)) {
				handlerArrayList.remove(_handle);
			}
		}
	}
	/**
	 * Sends the current link state straight to one Handler, registered or not, so a new caller
	 * need not wait for the next connect or disconnect.
	 */
	public void triggerEvent(Handler _handle) {
		Message msg = _handle.obtainMessage();
		msg.arg1 = vlinkCs;
		if (this.isConnected()) {
			msg.what = MSG_STS_CONNECTED;
		}
		else {
			msg.what = MSG_STS_DISCONNECTED;
		}
		_handle.sendMessage(msg);
	}
	
	/**
	 * A result of 0 means the retain failed; 0 is also the handle value before any connect.
	 */
	public int newInterface() {
		synchronized(this) {
			if(vlinkRetain(vlinkCs)==-1) {
				return 0;
			}
		}
		return vlinkCs;
	}
	
	/**
	 * Any handle other than the current one is refused with -1 before native is called.
	 */
	public int releaseInterface(int cs) {
		synchronized(this) {
			if (cs != vlinkCs) {
				return -1;
			}
			return vlinkRelease(vlinkCs);
		}
	}
	
	/**
	 * The poll thread stops once its current read or sleep returns; the native object is destroyed
	 * right away.
	 */
	public int destroy() {
		notifyRun = false;
		vlinkDestroy(vlinkObj);
	    return 0;
	}
	
	public int connectEnable(int enable) {
		return vlinkConnect(vlinkObj, enable);
	}
	
	public void sendMsgEvent() {
		synchronized(this) {
			for (int i = 0; i < handlerArrayList.size(); i++) {
				Handler hd = handlerArrayList.get(i);
				hd.obtainMessage();
			}
		}
	}

    private int onJavaNotify(byte data[], int len)
    {
        try {
            JavaScriptMethod.onNotify(new JSONObject(new String(data, 0, len)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

	/**
	 * Posts messages to the main-thread handler, except for NEW_CS, which retains the new handle
	 * directly. Memory, not-connected, connect-full, try-connect and buffer events produce no
	 * message.
	 */
	private int onEvent(int _cs, int event, byte[] data, int bytes) {
		Message msg;
		switch(event) {
			case VLINK_EVENT_DATA:
			  msg = handler.obtainMessage();
			  Bundle bd = new Bundle();
			  bd.putByteArray("netdata", data);
			  msg.setData(bd);
			  msg.arg1 = _cs;
			  msg.what = MSG_DATA;
			  handler.sendMessage(msg);
			break;
			case VLINK_EVENT_DISCONNECT:
			    msg = handler.obtainMessage();
			    msg.what = VLinkClient.MSG_DISCONNECTED;
			    msg.arg1 = _cs;
			    handler.sendMessage(msg);
			break;
			case VLINK_EVENT_IDLE:
			    Log.e("onEvent","VLINK_EVENT_IDLE");
			    msg = handler.obtainMessage();
			    msg.what = MSG_CLIENT_IDLE;
				msg.arg1 = _cs;
			    handler.sendMessage(msg);
			break;
			case VLINK_EVENT_REMOTE_MEMORY_ERROR:
			case VLINK_EVENT_NOTCONNECT:
			case VLINK_EVENT_LOCAL_MEMORY_ERROR:
			case VLINK_EVENT_CONNECT_FULL:
			
			break;
			case VLINK_EVENT_PWD_ERROR:
			    Log.e("onEvent","VLINK_EVENT_PWD_ERROR");
			    msg = handler.obtainMessage();
				msg.what = MSG_STS_PWDERROR;
				msg.arg1 = _cs;
			    handler.sendMessage(msg);
			break;
			case VLINK_EVENT_CONNECT:
			    msg = handler.obtainMessage();
			    msg.what = VLinkClient.MSG_CONNECTED;
			    msg.arg1 = _cs;
			    handler.sendMessage(msg);
			break;
			case VLINK_EVENT_TRY_CONNECT:
			
			break;
			case VLINK_EVENT_NEW_CS:
			    Log.e("onEvent","VLINK_EVENT_NEW_CS");
			    vlinkRetain(_cs);
			break;
			case VLINK_EVENT_BUFFER_FULL:
			break;
			case VLINK_EVENT_BUFFER_VALUED:
			break;
			case VLINK_EVENT_HOST_ONLINE:
				msg = handler.obtainMessage();
				msg.what = MSG_STS_ONLINE;
				msg.arg1 = _cs;
				handler.sendMessage(msg);
			break;
			case VLINK_EVENT_HOST_OFFLINE:
				Log.e("onEvent","VLINK_EVENT_HOST_OFFLINE");
				msg = handler.obtainMessage();
				msg.what = MSG_STS_OFFLINE;
				msg.arg1 = _cs;
				handler.sendMessage(msg);
			break;
			default:

		}
		
		return 0;
	}

	/**
	 * Writes a 5-byte header: tag in byte 0, seq from byte 1, size from byte 3. The end flag is
	 * ORed into bit 7 of byte offset+2 after seq is written. Returns the offset where the payload
	 * starts.
	 */
	private int packet(byte[] buf, int offset, byte tagid, short seq, short size, byte optend) {
		buf[offset] = tagid;
		JCType.short2byte(seq, buf, offset + 1);
		
		buf[offset + 2] |= (optend << 7);
		
		JCType.short2byte(size, buf, offset + 3);
		return offset + 5;
	}

	public int send(int cs, byte tagid, String str) {
		return send(cs, tagid, str.getBytes());
	}
	
	public int send(int cs, JSONObject json) {
		return send(cs, TAGID_JSON, json.toString().getBytes());
	}

	public int send(int cs, byte tagid, JSONObject json) {
		return send(cs, tagid, json.toString().getBytes());
	}

	/**
	 * Returns -1 unless connected and cs is the current handle. Data goes out in chunks of
	 * vlinkPacketSize-5 bytes with seq 0, 1, 2 and so on, and only the last chunk carries the end
	 * flag. With a packet size of 1029 and 2500 bytes: 1024 (seq 0), 1024 (seq 1), then 452 with
	 * the end flag set.
	 */
	public int send(int cs, byte tagid, byte[] netdata, int offset, int length) {
		if(vlinkCs == 0 || vlinkConnected == false) {
			return -1;
		}

		if (cs != vlinkCs) {
			return -1;
		}
		
		int send_len = 0;
		int live_sum_bytes = length;
		int offs = offset;
		byte[] buffer = new byte[vlinkPacketSize];
		int ret = 0;
		short seqID = 0;
		while(send_len < length) {		
			byte optend = 1; //消息结束
			int bytes_want_send = live_sum_bytes;
			
			if (bytes_want_send > vlinkPacketSize - 5) {
				bytes_want_send = vlinkPacketSize - 5;
				optend = 0;
			}
			
			packet(buffer, 0, tagid, seqID, (short)bytes_want_send, optend);
			seqID++;
			System.arraycopy(netdata, offs, buffer, 5, bytes_want_send);
			offs += bytes_want_send;
			
			ret = vlinkSend(vlinkCs, buffer, bytes_want_send + 5, 0); 
			
			// A zero or negative send result stops the loop, and only a negative one marks the
			// link down; empty input sends nothing and returns 0.
			if (ret <= 0) {
				break;
			}
			// The counters advance by a full chunk even for a shorter last chunk; they only decide
			// when the loop ends.
			live_sum_bytes -= (vlinkPacketSize - 5);
			send_len += (vlinkPacketSize - 5);
		
		}
		if (ret < 0) {
			vlinkConnected = false;
		}
		return ret;
	}
	
	public int send(int cs, byte tagid, byte[] netdata) {
		return send(cs, tagid, netdata, 0, netdata.length);
	}

	public void setNetInfo(int netstatus, int netmode) {
		if (vlinkObj != 0) {
			vlinkSetNetInfo(vlinkObj, netstatus, netmode);
		}
	}
	
	public boolean isConnected() {
		return vlinkConnected;
	}
	
	public void vlinkGolbalInit(Context _context, String name, int loglvl) {
		// Passes a fixed buffer_size of 512 and test flag 1 with the device's country code, and
		// uses name as the log directory.
		vlinkGlobalInitEx(512, PhoneCountry.getLocalCode(_context), loglvl, name.getBytes(), 1);
	}

	/**
	 * Polls native notifications until destroy, sleeping 40 ms when none is waiting. One buffer is
	 * reused, and at most 80 KiB minus 20 bytes is requested per read.
	 */
	public void notifyRecvThread() {
		final byte [] msgbuf = new byte[1024 * 80];
		final Thread t = new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
				while(notifyRun) {
					int recvLen = vlinkNotifyRecv(msgbuf, msgbuf.length - 20);
					if (recvLen > 0) {
						onJavaNotify(msgbuf, recvLen);
					}
					else {
						try {
							sleep(40);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		t.start();
	}

	private static void globalInit() {

	}
	private void onNotifyInit() {

	}

	//全球通知
	public void onNotify(String event) {
		// Sends {"Param":{"CID","Event"},"Func":"VLinkClient.onEvent","Errno":0,"notify":1} to the
		// page; CID is null until create runs.
		try {
            JSONObject rpt 		= new JSONObject();
			JSONObject prt 		= new JSONObject();
			prt.put("CID", 		str_cid);
			prt.put("Event", 	event);
			rpt.put("Param", 	prt);
			rpt.put("Func",		"VLinkClient.onEvent");
			rpt.put("Errno", 	0);
			rpt.put("notify", 1);
			JavaScriptMethod.onNotify(rpt);
           } catch (JSONException e) {
            e.printStackTrace();
        }
	}

	//JSON全球通知
	public void onNotifyJson(String event, JSONObject jsData)
	{
		// Uses the same envelope as onNotify, with jsData nested under Transmit;
		// streamRecvedListener calls it with the event name TAGID_JSON.
		try {
			JSONObject rpt 		= new JSONObject();
			JSONObject prt 		= new JSONObject();
			prt.put("CID", 		str_cid);
			prt.put("Event", 	event);
			prt.put("Transmit", jsData);
			rpt.put("Param", 	prt);
			rpt.put("Func",		"VLinkClient.onEvent");
			rpt.put("Errno", 	0);
			rpt.put("notify", 1);
			JavaScriptMethod.onNotify(rpt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
