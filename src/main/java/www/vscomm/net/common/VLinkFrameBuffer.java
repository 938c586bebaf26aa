/*
 * Joins packet payloads into whole frames. parse walks the packets of one read buffer and appends
 * each payload to a buffer that lives across calls. It emits a Frame whenever a packet carries the
 * end flag.
 */
package www.vscomm.net.common;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reassembles the packets that VLinkClient.send writes (tag, seq with the end flag in bit 15,
 * size, then size payload bytes) into frames. A frame may span several parse calls.
 */
public class VLinkFrameBuffer {
    public static class Frame {
        public byte tag;
        /** A 5-byte header (tag and size as a packet writes them), then the whole payload. */
        public byte[] buffer;
        public int size;
    }

    /** The frames completed by the last parse call, at [0..n). */
    public List<Frame> baseFrameArray = new ArrayList<Frame>();
    /**
     * Holds the unfinished frame's bytes between parse calls; it is reset at a sequence of 0 and
     * after each finished frame.
     */
    private ByteArrayOutputStream payload = new ByteArrayOutputStream();

    /**
     * Walks the packets in netdata[0..nread) and returns how many frames this call completed.
     */
    public int parse(byte[] netdata, int nread) {
        // Cleared on every call, so callers must take the frames before the next parse.
        baseFrameArray.clear();
        int offset = 0;
        // Fewer than 5 remaining bytes can't hold a header and are left unread.
        while (offset + 5 <= nread) {
            byte tag = netdata[offset];
            int seq = (netdata[offset + 1] & 0xff) | (netdata[offset + 2] & 0xff) << 8;
            int size = (netdata[offset + 3] & 0xff) | (netdata[offset + 4] & 0xff) << 8;
            // A sequence of 0 starts a new frame and drops any bytes still unfinished.
            if ((seq & 0x7fff) == 0) {
                payload.reset();
            }
            // Copies only the bytes present: with nread 100, offset 90 and size 20 it copies 5,
            // offset becomes 115 and the loop ends.
            payload.write(netdata, offset + 5, Math.min(size, nread - offset - 5));
            offset += 5 + size;
            if ((seq & 0x8000) != 0) {
                Frame f = new Frame();
                f.tag = tag;
                f.size = payload.size();
                f.buffer = new byte[5 + f.size];
                f.buffer[0] = tag;
                // Only the low 16 bits of the size go in the header, and bytes 1 and 2 stay 0;
                // f.size keeps the full count.
                JCType.short2byte((short) f.size, f.buffer, 3);
                System.arraycopy(payload.toByteArray(), 0, f.buffer, 5, f.size);
                baseFrameArray.add(f);
                payload.reset();
            }
        }
        return baseFrameArray.size();
    }
}
