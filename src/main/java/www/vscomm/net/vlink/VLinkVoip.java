/*
 * Java side of the ssudp library's voice denoiser.
 */
package www.vscomm.net.vlink;

/**
 * Voice processing natives of the ssudp library.
 */
public class VLinkVoip {
	static {
		// Runs on the class's first use, so the native method is bound before any call.
		System.loadLibrary("ssudp");
	}

	/**
	 * Denoises len bytes of 16-bit PCM with chs channels from in to out; returns the sample count.
	 */
	public static native int WebrtcDenoise(byte[] in, byte[] out, int len, int chs);
}
