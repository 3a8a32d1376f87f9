/*
 * Tests host discovery over WiFi. Before each test the host joins the Home access point. Tests
 * that need answers launch PeerHost in namespace lan, which answers each inquiry once from each
 * ADDRESS=DATA pair it was given. StopPeers kills that process after each test.
 */
package solmero.com.nativefeatures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs after stubs/lan, with the other hosts from stubs/PeerHost.java inside the namespace lan.
 */
@RunWith(RobolectricTestRunner.class)
public class HostDiscoveryTest
{
    Example m_host = new Example();
    Process m_peers = null;
    final byte[] m_data = "hello".getBytes(StandardCharsets.UTF_8);

    @Before
    public void JoinTheLan()
    {
        m_host.Start(WiFiManagementTest.k_accessPoints);
        assertTrue(m_host.m_wifi.AssociateWithWiFiAP("Home", "secret123"));
        assertTrue(m_host.RunUntil(() -> m_host.m_result != null && m_host.m_result.success, 2000));
    }

    @After
    public void StopPeers()
    {
        if (m_peers != null)
        {
            m_peers.destroy();
        }
    }

    void StartPeers(int port, String... hosts) throws Exception
    {
        ArrayList<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", "lan", "java", "stubs/PeerHost.java", String.valueOf(port)));
        command.addAll(Arrays.asList(hosts));
        m_peers = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Blocks until PeerHost prints its ready line, which comes only after every socket is
        // bound, so no inquiry is sent before the peers are listening.
        System.out.println(new BufferedReader(new InputStreamReader(m_peers.getInputStream())).readLine());
    }

    String Data(String address) throws Exception
    {
        // The lookup is by InetAddress, so a peer must answer from exactly this address; a host
        // missing from the result throws NullPointerException here.
        return new String(m_host.m_hosts.get(InetAddress.getByName(address)).data, StandardCharsets.UTF_8);
    }

    @Test
    public void SearchFindsTheAnsweringHosts() throws Exception
    {
        // PeerHost prefixes each DATA with 0x10 0x7E, so the expected data is the text alone,
        // without that header.
        StartPeers(7701, "192.168.77.11=alpha", "192.168.77.12=beta");

        assertTrue(m_host.m_discovery.GetDiscoveredHosts().isEmpty());
        assertTrue(m_host.m_discovery.SearchForHosts(7701, m_data));
        assertTrue(m_host.RunUntil(() -> m_host.m_hosts != null, 5000));
        assertEquals(2, m_host.m_hosts.size());
        assertEquals("alpha", Data("192.168.77.11"));
        assertEquals("beta", Data("192.168.77.12"));
    }

    @Test
    public void NoMoreThanTenHosts() throws Exception
    {
        String[] hosts = new String[11];

        for (int i = 0; i < hosts.length; i++)
        {
            hosts[i] = "192.168.77." + (11 + i) + "=host" + i;
        }

        StartPeers(7702, hosts);

        assertTrue(m_host.m_discovery.SearchForHosts(7702, m_data));
        assertTrue(m_host.RunUntil(() -> m_host.m_hosts != null, 5000));
        assertEquals(10, m_host.m_hosts.size());
    }

    @Test
    public void StopSearchReportsWhatWasFoundSoFar()
    {
        // No search is running yet, so stopping is refused. No peers run either, so nothing can
        // answer on 7703.
        assertFalse(m_host.m_discovery.StopSearch());
        assertTrue(m_host.m_discovery.SearchForHosts(7703, m_data));
        m_host.Frame();

        assertTrue(m_host.m_discovery.StopSearch());
        assertTrue(m_host.RunUntil(() -> m_host.m_hosts != null, 3000));
        // A stopped search still reports, with the empty map of hosts found so far, and stopping a
        // second time is then refused.
        assertEquals(0, m_host.m_hosts.size());
        assertFalse(m_host.m_discovery.StopSearch());
    }

    @Test
    public void OversizedDataAPortInUseAndASecondSearchAreRefused() throws Exception
    {
        // With 7704 already in use the search is refused. The try block closes the socket, which
        // frees 7704 for the calls below.
        try (DatagramSocket taken = new DatagramSocket(7704))
        {
            assertFalse(m_host.m_discovery.SearchForHosts(7704, m_data));
        }

        assertEquals(HostDiscovery.DiscoveryState.IDLE, m_host.m_discovery.getState());
        assertFalse(m_host.m_discovery.SearchForHosts(7704, new byte[1025]));
        // 1024 bytes is the largest payload accepted. The search it starts makes the next search
        // be refused, and it is then stopped so nothing is left running.
        assertTrue(m_host.m_discovery.SearchForHosts(7704, new byte[1024]));
        assertFalse(m_host.m_discovery.SearchForHosts(7704, m_data));
        assertTrue(m_host.m_discovery.StopSearch());
    }

    @Test
    public void WrongHeaderIsIgnoredAndNoAnswerGivesUpAfterTenSeconds() throws Exception
    {
        long start = System.currentTimeMillis();
        assertTrue(m_host.m_discovery.SearchForHosts(7705, m_data));
        m_host.Frame();

        // An answer with a wrong header, from another address.
        byte[] wrong = { (byte) 0x11, (byte) 0x7E, 'x' };
        // These bytes carry the inquiry header 0x11 0x7E that PeerHost listens for, not an
        // answer's 0x10 0x7E, so the search must not count the sender.
        InetAddress self = InetAddress.getByName("192.168.77.10");

        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
        {
            socket.send(new DatagramPacket(wrong, wrong.length, self, 7705));
        }

        // With no peers the search ends only on its own timeout. The 13 s wait leaves room above
        // the expected 10 s, and the elapsed time shows that the bad packet did not end it early.
        assertTrue(m_host.RunUntil(() -> m_host.m_hosts != null, 13000));
        assertEquals(0, m_host.m_hosts.size());
        assertTrue(System.currentTimeMillis() - start >= 10000);
    }
}
