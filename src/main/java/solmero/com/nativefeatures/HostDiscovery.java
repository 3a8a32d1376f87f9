/*
 * Discovers other hosts on the local IPv4 network by UDP broadcast. A send thread broadcasts an
 * advertisement packet at a jittered interval, and a receive thread collects replies that carry
 * the response header, keyed by sender address. The caller must invoke Update() periodically to
 * drive a state machine. It moves from SEARCHING to STOPPING once a host is found or the search
 * times out, then from STOPPING to IDLE once both threads are parked, and on that last step it
 * closes the socket and hands listeners a copy of the hosts. Init() must run before any other
 * call, because it starts the threads and creates the listener set. The worker threads and the
 * caller share the state field, the socket and the host table, and the table is locked on itself.
 */
package solmero.com.nativefeatures;

import android.net.DhcpInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Neither worker thread ever leaves its loop, so one instance keeps two threads alive after
 * Init(); between searches they sit in wait() on their own Thread objects.
 */
public class HostDiscovery
{
    /**
     * Phases of a search; STOPPING lasts until both worker threads have parked in wait().
     */
    enum DiscoveryState
    {
        IDLE,
        SEARCHING,
        STOPPING
    }

    /**
     * One discovered host: the sender address and the reply payload with its two-byte header
     * removed.
     */
    public class HostData
    {
        public InetAddress addr;
        public byte[] data;
    }

    interface HostDiscoveryListener
    {
        /**
         * Called on the thread that runs Update() when a search ends, with success true and a copy
         * of the host table that the listener may keep.
         */
        public void OnHostDiscoveryResult(boolean success, HashMap<InetAddress, HostData> hosts);
    }

    //data members
    private volatile DiscoveryState m_state = DiscoveryState.IDLE;

    /**
     * Outgoing packet bytes: the caller's data with the two inquiry header bytes in front.
     */
    private byte[] m_advertisementData = null;
    private int m_port = 0;

    private Thread m_sendThread = null;
    private Thread m_recvThread = null;

    private DatagramSocket m_socket = null;
    /**
     * IPv4 broadcast address of the interface that carries the DHCP-assigned IP; packets are sent
     * here.
     */
    private InetAddress m_broadcastAddr = null;
    /**
     * Local address the socket binds to; replies from this address are our own broadcasts echoed
     * back and are dropped.
     */
    private InetAddress m_selfAddr = null;
    private DatagramPacket m_broadcastPacket = null;
    /**
     * Table of hosts found in the current search, also used as its own lock; it is null outside a
     * search, so readers must check for null.
     */
    private HashMap<InetAddress, HostData> m_discoveredHosts;

    /**
     * Wall-clock start of the search, from which Update() measures the timeouts.
     */
    private long m_startTime = 0;

    //constants
    final private int k_maxMessageSize = 1024; // including header
    /**
     * Used twice: as the base send interval and as the socket receive timeout, so a blocked
     * receive returns within about this long.
     */
    final private int k_broadcastInterval_ms = 500;
    /**
     * Cap on new entries in the table; replies from hosts already listed are still taken once the
     * cap is hit.
     */
    final private int k_maxHosts = 10;
    final private int k_maxDiscoveryTime_ms = 10000;
    final private int k_graceDiscoveryTime_ms = 10; // time to wait before transitioning to STOPPING in case at least one host is found
    /**
     * Both headers are read and written low byte first, so 0x7E11 appears on the wire as 0x11 then
     * 0x7E.
     */
    final private short k_inquiryHeader = 0x7E11;
    final private short k_responseHeader = 0x7E10;
    /**
     * Host count seen by the previous SEARCHING Update(), reset to 0 when a search starts.
     */
    private int m_lastDiscoveredHosts = 0;
    final private String k_LogTag = "HostDiscovery";


    //Listeners management
    private HashSet<HostDiscoveryListener> m_hostDiscoveryListeners;

    //initialization
    private boolean m_isInit = false;

    /**
     * Returns false on a second call. The threads start while the state is IDLE, so each one parks
     * in wait() at once.
     */
    public boolean Init()
    {
        if(m_isInit)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "Native HostDiscovery already initialized !");
            return false;
        }

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Initializing Native HostDiscovery...");

        // Must be set before any socket is created to influence which stack Java networking uses.
        System.setProperty("java.net.preferIPv4Stack" , "true");

        m_state = DiscoveryState.IDLE;

        //create threads and launch them
        InitDiscoveryThreads();

        //sucessfully initialized !
        m_isInit = true;

        //init listeners
        m_hostDiscoveryListeners = new HashSet<HostDiscoveryListener>();

        // The listener set is created only here, so calling AddListener or RemoveListener before
        // Init() throws a NullPointerException.
        return true;
    }

    /**
     * Backed by a HashSet, so adding the same listener twice registers it once.
     */
    public void AddListener(final HostDiscoveryListener listener)
    {
        m_hostDiscoveryListeners.add(listener);
    }

    public void RemoveListener(final HostDiscoveryListener listener)
    {
        m_hostDiscoveryListeners.remove(listener);
    }

    /**
     * Advances the discovery state machine; meant to be called periodically.
     */
    public void Update()
    {
        // Only the caller's thread runs this switch; state changes that follow from it happen
        // here, not on the worker threads.
        switch(m_state)
        {
            case IDLE:
                break;

            case STOPPING:
                // WAITING (untimed) means each thread is inside wait(). A thread in sleep() or a
                // timed-out receive is in another state, so the socket is closed only after
                // neither thread can still be using it.
                if(m_sendThread.getState() == Thread.State.WAITING &&
                        m_recvThread.getState() == Thread.State.WAITING)
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Threads are sleeping now -> Transitioning to STOPPED ...");
                    if (!TransitionToState(DiscoveryState.IDLE))
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "Unexpected error while transitioning to STOPPED");
                    }
                }
                break;

            case SEARCHING:
                // If the clock reads lower than the start, elapsed is computed as Long.MAX_VALUE
                // minus start plus now; otherwise it is a plain difference, for example start 1000
                // and now 1050 give 50 ms.
                long elapsedTime;
                if(System.currentTimeMillis() < m_startTime)
                    elapsedTime = Long.MAX_VALUE - m_startTime + System.currentTimeMillis();
                else
                    elapsedTime = System.currentTimeMillis() - m_startTime;

                //number of hosts found so far
                int discoveredHosts;
                // The receive thread may be inserting at the same time, so the size is read under
                // the table's lock.
                synchronized (m_discoveredHosts)
                {
                    discoveredHosts = m_discoveredHosts.size();
                }
                if (discoveredHosts > 0)
                {
                    // With one host found, 50 ms elapsed is over the 10 ms grace, so the search
                    // stops; with none found, stopping waits until more than 10000 ms.
                    if (elapsedTime > k_graceDiscoveryTime_ms)
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Found " + discoveredHosts + " in " + elapsedTime + " ms. Stopping search and reporting data.");
                        TransitionToState(DiscoveryState.STOPPING);
                    }
                }
                else
                {
                    if(elapsedTime > k_maxDiscoveryTime_ms)
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "No hosts found in " + k_maxDiscoveryTime_ms + " ms. Giving up.");
                        TransitionToState(DiscoveryState.STOPPING);
                    }
                }

                m_lastDiscoveredHosts = discoveredHosts;

                break;
        }
    }

    /***************************************
     * Private Methods
     ***************************************/

    /**
     * Transitions to the passed state
     * @param nextState State to transition to
     * @return True for successful transition. False for problems.
     */
    boolean TransitionToState(final DiscoveryState nextState)
    {
        //optimize same state
        if(nextState == m_state)
                return false;

        // Same-state requests return false above, so a second StopSearch while STOPPING is
        // rejected.
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Transitioning from "+ m_state.toString() + " to " + nextState.toString() + " ...");

        switch(nextState)
        {
            case IDLE:

                //close socket
                if(m_socket != null)
                {
                    // The socket may already be closed, so close() runs only when it is still
                    // open; the reference is dropped either way.
                    if(!m_socket.isClosed()) {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Closing socket in transition to IDLE ...");
                        m_socket.close();
                    }
                    m_socket = null;
                }

                //coming from STOPPING, report the discovered hosts
                if(m_state == DiscoveryState.STOPPING)
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Coming from STOPPING state. Gathering host info and triggering event ....");
                    HashMap<InetAddress, HostData> discoveredHosts;

                    // The copy is shallow: listeners get the same HostData objects, and nothing
                    // modifies them after the table is dropped below.
                    synchronized (m_discoveredHosts)
                    {
                        //create a shallow copy of the hosts
                        discoveredHosts = (HashMap<InetAddress, HostData>) m_discoveredHosts.clone();
                    }
                    // Listeners run here, on the Update() caller's thread, before the table is
                    // cleared.
                    Iterator<HostDiscoveryListener> iterator = m_hostDiscoveryListeners.iterator();

                    while(iterator.hasNext()) {
                        iterator.next().OnHostDiscoveryResult(true, discoveredHosts);
                    }
                }

                // Clearing the table marks that no search is in progress; GetDiscoveredHosts then
                // returns an empty map.
                m_discoveredHosts = null;
                m_broadcastPacket = null;

                break;

            // Set-up order matters: the broadcast address, then the packet, then the bound socket,
            // and only then the state change and wake-up. Any failure returns false and leaves the
            // state at IDLE.
            case SEARCHING:

                try
                {
                    // No DHCP info means no known local IP to locate an interface from, so the
                    // search cannot start.
                    DhcpInfo dhcp = NativeFeatures.GetDHCPInfo();
                    if(dhcp == null)
                    {
                        return false;
                    }

                    try {
                        // Finds the network interface that owns the device's DHCP-assigned IP,
                        // then walks that interface's addresses.
                        Iterator<InterfaceAddress> interfaces = NetworkInterface.getByInetAddress(InetAddress.getByAddress(NativeFeatures.extractBytes(dhcp.ipAddress))).getInterfaceAddresses().iterator();

                        //get interface address that has an IPv4 broadcast address
                        while (interfaces.hasNext()) {
                            InterfaceAddress ifcAddr = interfaces.next();
                            m_broadcastAddr = ifcAddr.getBroadcast();
                            // An address containing ':' is IPv6 and has no broadcast, so the first
                            // address with an IPv4 broadcast is chosen and its own address becomes
                            // m_selfAddr.
                            if (m_broadcastAddr != null && !m_broadcastAddr.getHostAddress().contains(":")) {
                                m_selfAddr = ifcAddr.getAddress();
                                break;
                            }
                        }

                        if (m_broadcastAddr == null) {
                            return false;
                        } else {
                            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Got broadcast address " + m_broadcastAddr.toString());
                        }
                    }
                    catch (IOException e1) {
                        return false;
                    }
                }
                catch (Exception e )
                {
                    return false;
                }

                //initialize and configure input and output stream
                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Initializing HashMap and DatagramPacket with " + m_advertisementData.length + " bytes of data.");
                // The stored array already holds the two header bytes, so the limit here is 1024 +
                // 2; SearchForHosts caps the payload at 1024, so a 1024-byte payload gives 1026
                // bytes and passes.
                if (m_advertisementData != null && m_advertisementData.length <= k_maxMessageSize + 2) {
                    m_discoveredHosts = new HashMap<InetAddress, HostData>();
                    m_broadcastPacket = new DatagramPacket(m_advertisementData, m_advertisementData.length, m_broadcastAddr, m_port);

                    // create datagram socket
                    if (m_socket != null && !m_socket.isClosed())
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Closing previous socket in transition to SEARCHING ...");
                        m_socket.close();
                    }

                    //create new socket
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Creating new Datagram Socket at port " + m_port + " with " + k_broadcastInterval_ms + " ms of timeout ...");
                    try {
                        // The socket is created unbound so the reuse and broadcast options are set
                        // before bind(), which only accepts them beforehand for reuse.
                        m_socket = new DatagramSocket(null);
                        m_socket.setBroadcast(true);
                        m_socket.setReuseAddress(true);
                        // Binding to the shared port lets the one socket both send the broadcast
                        // and receive replies sent back to that port.
                        m_socket.bind(new InetSocketAddress(m_selfAddr, m_port));
                        // Without this timeout, receive() could block forever and the receive
                        // thread would never recheck the state or reach wait().
                        m_socket.setSoTimeout(k_broadcastInterval_ms);
                    } catch (SocketException e) {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "ERROR while creating socket in " +
                                "transition to SEARCHING ( " + e.getMessage() +  ")");
                        return false;
                    }

                    //set state so that the threads keep running once woken up
                    m_state = DiscoveryState.SEARCHING;

                    //wake up threads
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Waking threads up ...");
                    // The start time is set before the threads wake so that the first Update()
                    // measures from this moment.
                    m_startTime = System.currentTimeMillis();
                    m_lastDiscoveredHosts = 0;
                    // notify() needs the monitor of the Thread object the worker waits on; the
                    // state was set first so the woken thread's loop exits.
                    synchronized (m_recvThread) {
                        m_recvThread.notify();
                    }
                    synchronized (m_sendThread) {
                        m_sendThread.notify();
                    }
                }
                else
                {
                    return false;
                }

                break;

            case STOPPING:
                //interrupt the threads
                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Interrupting threads ...");
                // Interrupting ends the send thread's sleep early. Each thread parks in wait() the
                // next time it finds the state is not SEARCHING, so the state is set first.
                m_state = nextState;
                // The state is already STOPPING, so once interrupted, or once its receive times
                // out, each thread goes back to its loop and waits.
                m_recvThread.interrupt();
                m_sendThread.interrupt();
                break;
        }

        //set new state
        m_state = nextState;

        // Every path that gets here reports success; failure paths returned false earlier without
        // touching m_state.
        return true;
    }

    /**
     * Starts up threads
     */
    boolean InitDiscoveryThreads()
    {
        //initialize network threads
        m_sendThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(true)
                {
                    try
                    {
                        synchronized (m_sendThread)
                        {
                            // The loop rather than a single wait() guards against spurious
                            // wake-ups and against a notify that lands when the state is not
                            // SEARCHING.
                            while(m_state != DiscoveryState.SEARCHING)
                            {
                                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(send) Send Thread going to sleep");
                                m_sendThread.wait();
                                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(send) Send Thread woke up!");
                            }
                        }

                        //send data
                        m_socket.send(m_broadcastPacket);

                        // Sleeps between 500 and just under 750 ms, so hosts sending on the same
                        // schedule drift apart instead of colliding.
                        Thread.sleep(k_broadcastInterval_ms + (long)(Math.random()*0.5* k_broadcastInterval_ms ));
                    }
                    catch (IOException e)
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_LogTag, "(send) ERROR while sending broadcast data (" + e.toString() + ")");
                        e.printStackTrace();
                    }
                    catch (InterruptedException e)
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(send) Thread interrupted");
                    }
                }
            }
        });

        // Reads replies until the state leaves SEARCHING. Only packets of at least two bytes from
        // another address that carry the response header are stored.
        m_recvThread = new Thread(new Runnable() {
            @Override
            public void run()
            {
                while(true)
                {
                    try
                    {

                        //go to sleep if state is not SEARCHING
                        synchronized (m_recvThread)
                        {
                            while(m_state != DiscoveryState.SEARCHING)
                            {
                                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(recv) Recv Thread going to sleep");
                                m_recvThread.wait();
                                NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(recv) Recv Thread woke up!");
                            }
                        }

                        //receive data with timeout
                        byte[] recvData = new byte[k_maxMessageSize];
                        // A fresh buffer for each packet, because stored payloads are copied out
                        // of it; packets larger than 1024 bytes are cut to that size by the
                        // socket.
                        DatagramPacket recvPacket = new DatagramPacket(recvData, recvData.length);

                        m_socket.receive(recvPacket);
                        InetAddress recvAddr = recvPacket.getAddress();
                        short header;

                        // The broadcast also reaches this socket, so packets from our own address
                        // are skipped.
                        if(recvAddr != null && !recvAddr.equals(m_selfAddr) && recvPacket.getLength() >= 2) {
                            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Recv Thread got " + recvPacket.getLength() + " bytes of data from " + recvAddr.toString() + "!");

                            synchronized (m_discoveredHosts)
                            {
                                HostData hostData;

                                //store or update data
                                if (m_discoveredHosts.containsKey(recvAddr)) {
                                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) " + recvAddr.toString() + " is a KNOWN host.");
                                    //address already exists
                                    hostData = m_discoveredHosts.get(recvAddr);
                                }
                                else {
                                    // The cap is checked only for unknown senders; known hosts
                                    // keep updating once ten are stored.
                                    if (m_discoveredHosts.size() >= k_maxHosts) {
                                        NativeFeatures.Log(NativeFeatures.LogLevel.Warning, k_LogTag, "(Recv) " + recvAddr.toString() + " is a NEW host. But MAX number of hosts (" + k_maxHosts + " reached. Ignoring ...");
                                        // continue inside synchronized still releases the lock,
                                        // and goes straight to the next receive.
                                        continue;
                                    }

                                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) " + recvAddr.toString() + " is a NEW host. Registering its IP and data (" + m_discoveredHosts.size() + " hosts in table )");
                                    hostData = new HostData();
                                }

                                //extract first two bytes indicating header
                                byte[] data = recvPacket.getData();
                                // Builds the header low byte first; masking with 0x00FF removes
                                // the sign extension of a negative byte, so byte 0xF0 yields
                                // 0x00F0 rather than 0xFFF0.
                                header =(short)(0x0000 | (0x00FF & (short)data[0]));
                                // Example: bytes 0x10 then 0x7E give 0x0010 | 0x7E00 = 0x7E10,
                                // which equals k_responseHeader.
                                header = (short)(header & 0x00FF | (0xFF00 & (short)(data[1] << 8)));

                                //only store data if it's a valid response
                                if(header == k_responseHeader)
                                {
                                    // The payload excludes the header; a 2-byte packet gives an
                                    // empty array. A repeat reply from a known host replaces its
                                    // data.
                                    hostData.data = new byte[recvPacket.getLength() - 2];
                                    System.arraycopy(recvPacket.getData(), 2, hostData.data, 0, recvPacket.getLength() - 2);

                                    // A new HostData has a null address, so only new hosts are
                                    // inserted; a new host whose reply has the wrong header is
                                    // never added.
                                    if(hostData.addr == null) {
                                        hostData.addr = recvPacket.getAddress(); //the same address at which we found it
                                        m_discoveredHosts.put(hostData.addr, hostData);
                                    }
                                }
                                else
                                {
                                    NativeFeatures.Log(NativeFeatures.LogLevel.Warning, k_LogTag, "(Recv) " + recvAddr.toString() + " has sent a packet with the wrong " +
                                            "header (" + header + "). Ignoring ...");
                                }
                            }
                        }
                        else
                        {
                            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) NULL IP address or no data in packet. Ignoring ...");
                            continue;
                        }
                    }
                    catch (SocketTimeoutException e)
                    {
                        //no data received; try again
                    }
                    catch (IOException e) {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) I/O Exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    catch (InterruptedException e) {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "(Recv) Thread interrupted.");
                    }
                }
            }
        });

        // Failure to start is logged and returned, but Init() ignores this result and still marks
        // itself initialized.
        try
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Starting threads ...");
            m_sendThread.start();
            m_recvThread.start();
        }
        catch (Exception e)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "ERROR Starting threads (" + e.getMessage() + ")");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /*
     * Public Methods
     */

    /**
     * Searches for other hosts in the same network by broadcasting the advertisement data.
     * The search stops as soon as a host is found, after a short grace time, or gives up
     * when no host is found within the maximum discovery time.
     * @param port Port at which the hosts listen and to which the advertisement data is broadcast
     * @param advertisementData Data about this host. At most k_maxMessageSize bytes.
     * @return True if the search could be started; False if not idle, the data is invalid or the
     * search could not be set up
     */
    public boolean SearchForHosts(int port, byte[] advertisementData)
    {
        //only possible while idle
        if(m_state != DiscoveryState.IDLE)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Can't start searching for hosts while in state " + m_state.toString());
            return false;
        }

        //validate advertisement data length
        if(advertisementData == null || advertisementData.length > k_maxMessageSize)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Can't start searching for hosts: Invalid advertisementData passed");
            return false;
        }

        m_port = port;
        // Example: a 3-byte payload becomes a 5-byte packet: 0x11, 0x7E, then the three bytes.
        m_advertisementData = new byte[advertisementData.length + 2];
        m_advertisementData[0] = (byte)0x11;
        m_advertisementData[1] = (byte)0x7E;
        System.arraycopy(advertisementData, 0, m_advertisementData, 2, advertisementData.length);

        //launch it!
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Starting host search ...");
        // Returns false if the network set-up fails; the state then stays IDLE, so a later call
        // may retry.
        return TransitionToState(DiscoveryState.SEARCHING);
    }

    /**
     * Stops search as soon as possible. This may or may not return a non-empty list of addresses
     * @return True if the search is being stopped. False if no search was in progress.
     */
    public boolean StopSearch()
    {
        //only possible while searching
        if(m_state != DiscoveryState.SEARCHING)
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Can't stop searching for hosts while in state "+m_state.toString());
            return false;
        }

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_LogTag, "Stopping host search ...");
        // Listeners are not called here; the results arrive through a later Update(), once both
        // threads have parked.
        TransitionToState(DiscoveryState.STOPPING);

        return true;
    }

    public final DiscoveryState getState()
    {
        return m_state;
    }
    /**
     * @return A shallow copy of the hosts found so far; empty between searches, when there is no table.
     */
    public final HashMap<InetAddress, HostData> GetDiscoveredHosts()
    {
        if(m_discoveredHosts == null)
            return new HashMap<InetAddress, HostData>();

        // The copy is taken under the table's lock so the receive thread cannot change it
        // mid-copy; the HostData objects are shared, not copied.
        synchronized(m_discoveredHosts) {
            return (HashMap<InetAddress, HostData>) m_discoveredHosts.clone();
        }
    }
}
