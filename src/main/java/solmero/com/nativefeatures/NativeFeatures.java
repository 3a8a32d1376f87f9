package solmero.com.nativefeatures;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Shared state and helpers of the plug-in. The host sets m_context before any Init().
 */
public class NativeFeatures
{
    public static Context m_context = null;

    public enum LogLevel
    {
        Info,
        Warning,
        Error
    }

    public static void Log(LogLevel level, String tag, String message)
    {
        switch (level)
        {
            case Info:
                Log.i(tag, message);
                break;

            case Warning:
                Log.w(tag, message);
                break;

            case Error:
                Log.e(tag, message);
                break;
        }
    }

    /**
     * The DHCP info of the WiFi interface, or null when there is no WifiManager.
     */
    public static DhcpInfo GetDHCPInfo()
    {
        WifiManager wifiManager = (WifiManager) m_context.getSystemService(Context.WIFI_SERVICE);

        if (wifiManager == null)
        {
            return null;
        }

        return wifiManager.getDhcpInfo();
    }

    /**
     * The four bytes of an address as DhcpInfo stores it, low byte first.
     */
    public static byte[] extractBytes(int value)
    {
        return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
    }

    /**
     * The four bytes of a value, high byte first.
     */
    public static byte[] extractReverseBytes(int value)
    {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }
}
