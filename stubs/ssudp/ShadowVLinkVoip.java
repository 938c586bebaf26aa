/*
 * A plain stand-in for the ssudp library's denoiser (a Robolectric shadow of VLinkVoip): it copies
 * the samples through unchanged. Not the real library.
 */
package ssudp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import www.vscomm.net.vlink.VLinkVoip;

@Implements(VLinkVoip.class)
public class ShadowVLinkVoip {
    /** How many buffers went through the denoiser. */
    public static int calls;

    @Implementation
    protected static int WebrtcDenoise(byte[] in, byte[] out, int len, int chs) {
        calls++;
        System.arraycopy(in, 0, out, 0, len);
        return len / 2;
    }
}
