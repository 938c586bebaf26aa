/*
 * Holds permission name strings as constants, each built from the package name and a permission
 * suffix, so code can refer to these names through one class.
 */
package www.vscomm.net.NetCamera;

public final class Manifest {
    public static final class permission {
        public static final String PROCESS_PUSH_MSG = "www.vscomm.net.NetCamera.permission.PROCESS_PUSH_MSG";
        public static final String MIPUSH_RECEIVE = "www.vscomm.net.NetCamera.permission.MIPUSH_RECEIVE";
        public static final String PUSH_PROVIDER = "www.vscomm.net.NetCamera.permission.PUSH_PROVIDER";
        public static final String MESSAGE = "www.vscomm.net.NetCamera.push.permission.MESSAGE";
        public static final String PUSH_WRITE_PROVIDER = "www.vscomm.net.NetCamera.permission.PUSH_WRITE_PROVIDER";
        public static final String C2D_MESSAGE = "www.vscomm.net.NetCamera.permission.C2D_MESSAGE";
    }
}
