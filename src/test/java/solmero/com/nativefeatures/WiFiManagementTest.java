/*
 * Tests WiFiManagement against WiFiRadio under Robolectric, with Home and Cafe in range. Each test
 * starts a fresh Example host with WiFi disabled, then reads the shared shadow WifiManager to
 * check what the library left behind: saved configurations, the joined network, the last enabled
 * network and the process binding. Joined waits up to 2 s for the result of an accepted call and
 * returns whether it succeeded.
 */
package solmero.com.nativefeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class WiFiManagementTest
{
    final static String k_accessPoints = "Home/aa:bb:cc:00:00:01/secret123,Cafe/aa:bb:cc:00:00:02/espresso";

    Example m_host = new Example();
    WifiManager m_wifiManager;

    @Before
    public void StartHost()
    {
        m_host.Start(k_accessPoints);
        m_wifiManager = (WifiManager) NativeFeatures.m_context.getSystemService(Context.WIFI_SERVICE);
    }

    boolean Joined(boolean accepted)
    {
        // The call has already run as the argument when this reset happens, so Joined only suits
        // results delivered in a later frame. A result reported inside the call would be erased,
        // and the wait would time out.
        m_host.m_result = null;
        assertTrue(accepted);
        assertTrue(m_host.RunUntil(() -> m_host.m_result != null, 2000));
        return m_host.m_result.success;
    }

    @Test
    public void EnableWiFiTurnsWiFiOn()
    {
        assertFalse(m_host.m_wifi.IsWiFiEnabled());
        assertTrue(m_host.m_wifi.EnableWiFi());
        assertTrue(m_host.RunUntil(m_host::IsIdle, 1000));
        assertTrue(m_host.m_wifi.IsWiFiEnabled());
    }

    @Test
    public void JoinBySsidConfiguresJoinsAndBindsTheNetwork()
    {
        WifiConfiguration other = new WifiConfiguration();
        other.SSID = "\"Other\"";
        // The joined network is expected to carry priority 10005 later, with this network already
        // saved at priority 5.
        other.priority = 5;
        m_wifiManager.addNetwork(other);

        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123")));
        assertEquals(Arrays.asList("OnWiFiConnected", "OnWiFiConnectionResult success=true"), m_host.m_events);

        int networkId = m_wifiManager.getConnectionInfo().getNetworkId();
        WifiConfiguration config = shadowOf(m_wifiManager).getWifiConfiguration(networkId);
        // SSID and preSharedKey are both stored in double quotes, which is the form WiFiRadio
        // compares against its access points.
        assertEquals("\"Home\"", config.SSID);
        assertEquals("\"secret123\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(10005, config.priority);

        ConnectivityManager connectivityManager = (ConnectivityManager) NativeFeatures.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The process is expected to be bound to the joined network, so its sockets go out over
        // WiFi.
        assertEquals(ShadowNetwork.newInstance(networkId), connectivityManager.getBoundNetworkForProcess());
    }

    @Test
    public void JoinByBssid()
    {
        // WiFiRadio accepts a configuration that names the access point by SSID or by BSSID, so
        // matching the BSSID is enough for the radio to join Cafe.
        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAPBSSID("aa:bb:cc:00:00:02", "espresso")));
        assertEquals("aa:bb:cc:00:00:02", m_wifiManager.getConnectionInfo().getBSSID());
        assertTrue(m_host.m_wifi.IsConnectedViaWiFi());
    }

    @Test
    public void CurrentNetworkInfoReportsTheJoinedNetwork()
    {
        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123")));
        String wlanAddress = "192.168.77.10"; // wlan0, as stubs/lan sets it

        WiFiManagement.WiFiNetworkInformation info = m_host.m_wifi.GetCurrentNetworkInfo();
        assertEquals("Home", info.SSID);
        assertEquals(wlanAddress, info.ip);
        assertEquals("255.255.255.0", info.subnetMask);
        assertEquals("192.168.77.1", info.gateway);
        assertEquals(m_wifiManager.getConnectionInfo().getRssi(), info.RSSI);
        assertTrue(info.isConnected && info.isValid);

        // With no netmask from DHCP, the mask comes from the interface's prefix.
        m_wifiManager.getDhcpInfo().netmask = 0;
        info = m_host.m_wifi.GetCurrentNetworkInfo();
        assertEquals(wlanAddress, info.ip);
        // The mask is the same as before: wlan0's /24 prefix gives 0xFFFFFFFF << 8 = 0xFFFFFF00,
        // which is 255.255.255.0.
        assertEquals("255.255.255.0", info.subnetMask);
        assertTrue(info.isValid);
    }

    @Test
    public void DisconnectRemovesTheNetworkAndRejoinsThePreviousOne()
    {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Saved\"";
        // This network was not added by the library, and the cut-short attempt below must leave it
        // saved.
        int savedId = m_wifiManager.addNetwork(saved);

        // Left while WiFi was still being enabled, before the attempt had a network of its own.
        assertTrue(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123"));
        assertTrue(m_host.m_wifi.Disconnect());
        assertNotNull(shadowOf(m_wifiManager).getWifiConfiguration(savedId));
        assertTrue(m_host.RunUntil(m_host::IsIdle, 1000));

        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123")));
        int home = m_wifiManager.getConnectionInfo().getNetworkId();
        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAP("Cafe", "espresso")));
        int cafe = m_wifiManager.getConnectionInfo().getNetworkId();

        m_host.m_events.clear();
        assertTrue(m_host.m_wifi.Disconnect());
        assertNull(shadowOf(m_wifiManager).getWifiConfiguration(cafe));
        // getLastEnabledNetwork records the last enableNetwork call, which is for Home here; the
        // radio joins that network on its next Update.
        assertEquals(home, (int) shadowOf(m_wifiManager).getLastEnabledNetwork().first);

        // In one frame the radio first leaves Cafe, whose configuration is gone, then joins Home,
        // which is why the two events arrive in this order.
        m_host.Frame();
        assertEquals(Arrays.asList("OnWiFiDisconnected", "OnWiFiConnected"), m_host.m_events);
        assertEquals(home, m_wifiManager.getConnectionInfo().getNetworkId());
    }

    @Test
    public void WrongPassphraseTimesOutFailuresReportOnceAndBusyJoinsAreRefused()
    {
        long start = System.currentTimeMillis();
        assertTrue(m_host.m_wifi.AssociateWithWiFiAP("Cafe", "wrong"));
        assertFalse(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123"));
        assertFalse(m_host.m_wifi.AssociateWithWiFiAPBSSID("aa:bb:cc:00:00:01", "secret123"));

        // The wrong passphrase never joins, so only the timeout ends the attempt. The 12 s wait
        // leaves room above k_timeout_ms, and the elapsed time shows the failure did not come
        // sooner.
        assertTrue(m_host.RunUntil(() -> m_host.m_result != null, 12000));
        assertFalse(m_host.m_result.success);
        assertTrue(System.currentTimeMillis() - start >= WiFiManagement.k_timeout_ms);
        assertFalse(m_host.m_wifi.IsConnectedViaWiFi());

        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAP("Cafe", "espresso")));

        // With WiFi on, a network that cannot be added fails at once, with one result.
        shadowOf(m_wifiManager).setAddNetworkFailure();
        m_host.m_events.clear();
        assertFalse(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123"));
        assertEquals(Arrays.asList("OnWiFiConnectionResult success=false"), m_host.m_events);
    }

    @Test
    public void JoinToTheJoinedSsidSucceedsAtOnce()
    {
        assertTrue(Joined(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123")));
        // The repeat join must not add a second configuration, so the count must stay the same.
        int networks = m_wifiManager.getConfiguredNetworks().size();

        // The reset comes before the call, not after it as in Joined, because the result is
        // expected during the call itself, with no frame run.
        m_host.m_result = null;
        assertTrue(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123"));
        assertTrue(m_host.m_result.success);
        assertEquals(networks, m_wifiManager.getConfiguredNetworks().size());
    }
}
