/*
 * Callback that receives a STATE_ code on connection changes; CONNECTED is 3 and DISCONNECTED is
 * 2.
 */
package pl.selletor.hu.glasses.utils;

public interface ConnectionListener {
    public static int STATE_UNKNOWN = 0;
    public static int STATE_FOUND = 1;
    public static int STATE_CONNECTED = 3;
    public static int STATE_DISCONNECTED = 2;
    public static int STATE_DISABLED = 4;
    void connectionChanged(int connectionState);
}
