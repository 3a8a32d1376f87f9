/*
 * Drives the library the way an engine host would, under Robolectric. Start gives NativeFeatures
 * an application Context, builds a WiFiRadio from the access-point list, then creates, initializes
 * and subscribes to one WiFiManagement and one HostDiscovery. Frame updates both library objects
 * and then the radio every 50 ms, and RunUntil repeats frames until a condition holds. Each
 * listener callback is printed and appended to m_events, and Run waits for that list to grow after
 * each scripted call, then for both objects to reach IDLE.
 */
package solmero.com.nativefeatures;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stubs.WiFiRadio;

/**
 * Plays the host's part, as an engine would: hands the library a Context, creates and initializes
 * both classes, listens to them, and calls Update every frame. Run it with
 * mvn -q test -Dtest=Example -Daps="SSID/BSSID/passphrase,..." -Dcalls="call; call; ..."
 */
@RunWith(RobolectricTestRunner.class)
public class Example implements WiFiManagement.WiFiManagementListener, HostDiscovery.HostDiscoveryListener
{
    /**
     * RunUntil timeouts are wall-clock time, so at 50 ms a frame a 1000 ms wait runs at most 20
     * frames, and fewer when the updates themselves take time.
     */
    final static int k_frame_ms = 50;

    WiFiRadio m_radio;
    WiFiManagement m_wifi;
    HostDiscovery m_discovery;

    // Every callback, in order, as it is printed.
    final ArrayList<String> m_events = new ArrayList<String>();
    WiFiManagement.WiFiAPAssociationResult m_result = null;
    HashMap<InetAddress, HostDiscovery.HostData> m_hosts = null;

    void Start(String accessPoints)
    {
        ShadowLog.stream = System.out;
        // The radio is built from this same Context, so the library and the radio share one
        // WifiManager shadow and one ConnectivityManager shadow.
        NativeFeatures.m_context = RuntimeEnvironment.getApplication();
        m_radio = new WiFiRadio(NativeFeatures.m_context, accessPoints);

        m_wifi = new WiFiManagement();
        m_discovery = new HostDiscovery();
        m_wifi.Init();
        m_discovery.Init();
        m_wifi.AddListener(this);
        m_discovery.AddListener(this);
    }

    void Frame()
    {
        // The radio runs after both library updates, so what the library configures in a frame is
        // acted on at the end of that same frame. The radio's broadcasts are delivered at once,
        // because it idles the main looper after sending them.
        m_wifi.Update();
        m_discovery.Update();
        m_radio.Update();

        try
        {
            Thread.sleep(k_frame_ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs frames until done holds or timeout_ms has passed; returns done.
     */
    boolean RunUntil(BooleanSupplier done, long timeout_ms)
    {
        long end = System.currentTimeMillis() + timeout_ms;

        // done is tested before the first frame, so a condition that is already true runs no
        // frames. It is tested again after the loop, so a condition met on the last frame still
        // counts.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
        {
            Frame();
        }

        return done.getAsBoolean();
    }

    boolean IsIdle()
    {
        // m_state is compared by its printed form, so any type that prints IDLE matches; the cast
        // selects String.valueOf(Object).
        return String.valueOf((Object) m_wifi.m_state).equals("IDLE") && m_discovery.getState() == HostDiscovery.DiscoveryState.IDLE;
    }

    void Event(String event)
    {
        System.out.println("<< " + event);
        m_events.add(event);
    }

    @Override
    public void OnWiFiConnected()
    {
        Event("OnWiFiConnected");
    }

    @Override
    public void OnWiFiDisconnected()
    {
        Event("OnWiFiDisconnected");
    }

    @Override
    public void OnWiFiConnectionResult(WiFiManagement.WiFiAPAssociationResult result)
    {
        m_result = result;
        Event("OnWiFiConnectionResult success=" + result.success);
    }

    @Override
    public void OnHostDiscoveryResult(boolean success, HashMap<InetAddress, HostDiscovery.HostData> hosts)
    {
        m_hosts = hosts;
        StringBuilder text = new StringBuilder("OnHostDiscoveryResult success=" + success + " hosts=" + hosts.size());

        for (HostDiscovery.HostData host : hosts.values())
        {
            text.append(" ").append(host.addr.getHostAddress()).append("=").append(new String(host.data, StandardCharsets.UTF_8));
        }

        Event(text.toString());
    }

    /**
     * words[0] names the call. join and joinbssid take two more words, and search takes a port and
     * a payload. For example, "search 7701 hello" sends port 7701 with the five UTF-8 bytes of
     * hello. A missing word throws ArrayIndexOutOfBoundsException.
     */
    String Call(String[] words)
    {
        switch (words[0])
        {
            case "enable":
                return "EnableWiFi: " + m_wifi.EnableWiFi();

            case "join":
                return "AssociateWithWiFiAP: " + m_wifi.AssociateWithWiFiAP(words[1], words[2]);

            case "joinbssid":
                return "AssociateWithWiFiAPBSSID: " + m_wifi.AssociateWithWiFiAPBSSID(words[1], words[2]);

            case "info":
                WiFiManagement.WiFiNetworkInformation info = m_wifi.GetCurrentNetworkInfo();
                return "GetCurrentNetworkInfo: SSID=" + info.SSID + " ip=" + info.ip + " subnetMask=" + info.subnetMask + " gateway=" + info.gateway
                        + " RSSI=" + info.RSSI + " isConnected=" + info.isConnected + " isValid=" + info.isValid
                        + "; IsWiFiEnabled: " + m_wifi.IsWiFiEnabled() + "; IsConnectedViaWiFi: " + m_wifi.IsConnectedViaWiFi();

            case "disconnect":
                return "Disconnect: " + m_wifi.Disconnect();

            case "search":
                return "SearchForHosts: " + m_discovery.SearchForHosts(Integer.parseInt(words[1]), words[2].getBytes(StandardCharsets.UTF_8));

            case "stop":
                return "StopSearch: " + m_discovery.StopSearch();

            default:
                return "unknown call " + words[0];
        }
    }

    @Test
    public void Run()
    {
        Start(System.getProperty("aps", ""));

        for (String call : System.getProperty("calls", "").split(";"))
        {
            // A blank or empty segment splits to a single empty word and is skipped below.
            String[] words = call.trim().split("\\s+");

            if (words[0].isEmpty())
            {
                continue;
            }

            // The count is taken before the call, so the wait ends on the first callback the call
            // causes, or after 1000 ms when it causes none.
            int events = m_events.size();
            System.out.println(">> " + call.trim());
            System.out.println(Call(words));
            RunUntil(() -> m_events.size() > events, 1000);
        }

        RunUntil(this::IsIdle, 15000);
    }
}
