// Stand-in for the device's WiFi radio and the access points in range, under Robolectric. Each access
// point is given as SSID/BSSID/passphrase. The radio joins the network that the library last enabled
// when its configuration names an access point in range and carries its passphrase, reports the
// interface wlan0 (set up by stubs/lan) as DHCP would, and sends the supplicant's broadcasts.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

public class WiFiRadio
{
    final static String k_interfaceName = "wlan0";
    final static int k_rssi = -55;

    private final Context m_context;
    private final WifiManager m_wifiManager;
    private final ConnectivityManager m_connectivityManager;
    private final ArrayList<String[]> m_accessPoints = new ArrayList<String[]>();

    private Pair<Integer, Boolean> m_handledNetwork = null;
    private int m_joinedNetworkId = -1;

    /**
     * The radio's side of WifiManager, set in robolectric.properties: disconnect and reconnect only
     * tell whether WiFi is on and there is an enabled network to join, and the radio's frame acts.
     */
    @Implements(WifiManager.class)
    public static class ShadowRadio extends ShadowWifiManager
    {
        @Implementation
        protected boolean disconnect()
        {
            return isWifiEnabled();
        }

        @Implementation
        @Override
        protected boolean reconnect()
        {
            Pair<Integer, Boolean> enabled = getLastEnabledNetwork();
            return isWifiEnabled() && enabled != null && getWifiConfiguration(enabled.first) != null;
        }
    }

    /**
     * @param accessPoints the access points in range, as "SSID/BSSID/passphrase,..."
     */
    public WiFiRadio(Context context, String accessPoints)
    {
        m_context = context;
        m_wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        m_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        for (String accessPoint : accessPoints.split(","))
        {
            if (!accessPoint.isEmpty())
            {
                m_accessPoints.add(accessPoint.split("/", 3));
            }
        }

        shadowOf(m_wifiManager).setWifiState(WifiManager.WIFI_STATE_DISABLED);
    }

    /**
     * One frame of the radio: drops a joined network that was removed, and joins the network that
     * the library last enabled.
     */
    public void Update()
    {
        ShadowWifiManager wifi = shadowOf(m_wifiManager);

        if (m_joinedNetworkId != -1 && wifi.getWifiConfiguration(m_joinedNetworkId) == null)
        {
            Leave();
        }

        Pair<Integer, Boolean> enabled = wifi.getLastEnabledNetwork();

        if (!m_wifiManager.isWifiEnabled() || enabled == null || enabled == m_handledNetwork || enabled.first == m_joinedNetworkId)
        {
            return;
        }

        m_handledNetwork = enabled;
        WifiConfiguration config = wifi.getWifiConfiguration(enabled.first);

        if (config == null)
        {
            return;
        }

        for (String[] accessPoint : m_accessPoints)
        {
            boolean named = ("\"" + accessPoint[0] + "\"").equals(config.SSID) || accessPoint[1].equalsIgnoreCase(config.BSSID);

            if (named && ("\"" + accessPoint[2] + "\"").equals(config.preSharedKey))
            {
                Join(accessPoint, config.networkId);
                return;
            }
        }

        Leave();
    }

    private void Join(String[] accessPoint, int networkId)
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadowInfo = shadowOf(info);
        shadowInfo.setSSID(accessPoint[0]);
        shadowInfo.setBSSID(accessPoint[1]);
        shadowInfo.setNetworkId(networkId);
        shadowInfo.setRssi(k_rssi);
        shadowInfo.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(m_wifiManager).setConnectionInfo(info);
        shadowOf(m_wifiManager).setDhcpInfo(InterfaceDhcpInfo());
        m_joinedNetworkId = networkId;

        SendSupplicantState(SupplicantState.COMPLETED);

        // A copy, as a callback may unregister itself.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<ConnectivityManager.NetworkCallback>(shadowOf(m_connectivityManager).getNetworkCallbacks()))
        {
            callback.onAvailable(ShadowNetwork.newInstance(networkId));
        }
    }

    private void Leave()
    {
        shadowOf(m_wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(m_wifiManager).setDhcpInfo(new DhcpInfo());
        m_joinedNetworkId = -1;

        SendSupplicantState(SupplicantState.DISCONNECTED);
    }

    private void SendSupplicantState(SupplicantState state)
    {
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        m_context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * wlan0's IPv4 address and netmask, with the first address of its subnet (the access point) as
     * gateway, each stored low byte first as DhcpInfo does.
     */
    private static DhcpInfo InterfaceDhcpInfo()
    {
        NetworkInterface wlan;

        try
        {
            wlan = NetworkInterface.getByName(k_interfaceName);
        }
        catch (SocketException e)
        {
            throw new IllegalStateException(e);
        }

        if (wlan == null)
        {
            throw new IllegalStateException("No interface " + k_interfaceName + ": run stubs/lan as root first");
        }

        DhcpInfo dhcp = new DhcpInfo();

        for (InterfaceAddress address : wlan.getInterfaceAddresses())
        {
            if (address.getAddress() instanceof Inet4Address)
            {
                byte[] bytes = address.getAddress().getAddress();
                int ip = (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
                int mask = (int) (0xFFFFFFFFL << (32 - address.getNetworkPrefixLength()));

                dhcp.ipAddress = Integer.reverseBytes(ip);
                dhcp.netmask = Integer.reverseBytes(mask);
                dhcp.gateway = Integer.reverseBytes((ip & mask) + 1);
            }
        }

        return dhcp;
    }
}
