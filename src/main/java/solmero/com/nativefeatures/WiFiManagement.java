/*
 * Joins a WPA-PSK WiFi access point through a small state machine that the caller advances by
 * calling Update repeatedly. AssociateWithWiFiAP or AssociateWithWiFiAPBSSID stores the
 * credentials and enters ENABLING_WIFI, which switches WiFi on if needed. Update then moves to
 * CONNECTING_TO_NETWORK, where DoConnectToWiFi adds or reuses a configured network and asks the
 * system to join it. The supplicant broadcast receiver registered in Init reports the outcome:
 * COMPLETED binds process traffic to WiFi and may report success, while a wrong network id, a
 * failed step or the Update timeout reports failure through NotifyConnectionResult. Init must run
 * first, because it creates the managers and the listener set.
 */
package solmero.com.nativefeatures;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.HashSet;
import java.util.List;

public class WiFiManagement {



    final static String k_WiFiTag = "WiFiManagement";
    /**
     * The limit in milliseconds for a whole attempt. It is measured from m_startTime, which is set
     * when ENABLING_WIFI is entered, so it covers both enabling WiFi and joining the network.
     */
    final static int k_timeout_ms = 10000;
    final static int k_WiFiDisconnected = 0;
    final static int k_WiFiConnected = 1;

    /**
     * The target of the current attempt. Its netId is compared with the connected network id to
     * decide whether a COMPLETED event belongs to this attempt. disconnect clears it.
     */
    WiFiCredentials   m_wiFiCredentials = null;
    /**
     * A snapshot of the network that was connected before DoConnectToWiFi switched away.
     * disconnect uses it to re-enable that network.
     */
    WiFiCredentials   m_previousWiFiCredentials = null;

    /**
     * Wall-clock milliseconds taken on entering ENABLING_WIFI. It is not reset on the move to
     * CONNECTING_TO_NETWORK.
     */
    private long m_startTime;
    /**
     * A new association starts only from IDLE. Both success and failure reports return the machine
     * to IDLE.
     */
    WiFiManagementState m_state = WiFiManagementState.IDLE;

    WifiManager m_wifiManager;
    ConnectivityManager m_connectivityManager;
    ConnectivityManager.NetworkCallback m_networkCallback;

    private HashSet<WiFiManagementListener> m_wifiManagementListeners;

    /**
     * Only supplicant state changes are received. These drive the connect, disconnect and result
     * callbacks.
     */
    private static final IntentFilter SUPPLICANT_STATE_CHANGED_FILTER = new IntentFilter();

    static
    {
        SUPPLICANT_STATE_CHANGED_FILTER.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
    }

    /**
     * OnWiFiConnected and OnWiFiDisconnected fire on every supplicant COMPLETED or DISCONNECTED
     * event, even when no association is in progress. OnWiFiConnectionResult carries the outcome
     * reported by NotifyConnectionResult.
     */
    public static interface WiFiManagementListener
    {
        public void OnWiFiConnected();
        public void OnWiFiDisconnected();
        public void OnWiFiConnectionResult(WiFiAPAssociationResult result);
    }



    public static class WiFiAPAssociationResult
    {
        public boolean                   success;
    }

    /**
     * Filled by GetCurrentNetworkInfo. When not connected, the strings are empty, RSSI is 0 and
     * isValid stays true. isValid becomes false when an address lookup throws or no IPv4 address
     * is found.
     */
    public static class WiFiNetworkInformation
    {
        public String                 SSID;
        public String                 ip;
        public String                 subnetMask;
        public String                 gateway;
        public boolean                isConnected;
        public boolean                isValid;
        public int                    RSSI;
    }


    /**
     * ERROR is never stored in m_state. Entering it switches straight to IDLE.
     */
    private enum WiFiManagementState
    {
        IDLE,
        ENABLING_WIFI,
        CONNECTING_TO_NETWORK,
        ERROR
    }




    /**
     * AssociateWithWiFiAP fills SSID and AssociateWithWiFiAPBSSID fills BSSID. The other field
     * stays null.
     */
    private class WiFiCredentials
    {
        public String   SSID;
        public String   password;
        public int      netId = -1; // none until DoConnectToWiFi assigns one
        public String   BSSID;
    }


    public void Init()
    {
        m_state = WiFiManagementState.IDLE;
        m_wifiManager = (WifiManager) NativeFeatures.m_context.getSystemService(Context.WIFI_SERVICE);
        m_connectivityManager = (ConnectivityManager) NativeFeatures.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        m_wifiManagementListeners = new HashSet<WiFiManagementListener>();
        m_wiFiCredentials  = null;
        m_previousWiFiCredentials = null;

        // Registered without a handler, so onReceive runs on the application's main thread.
        m_broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                if (action != null)
                {
                    if(action.equals(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION))
                    {
                        if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction()))
                        {
                            SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);

                            switch (state)
                            {

                                // Listeners hear about the connection first.
                                // onSuccessfulConnection then binds traffic, and on API 21+ it
                                // reports success later from a network callback. The id check
                                // below therefore runs before any success report.
                                case COMPLETED:
                                {
                                    for (WiFiManagementListener listener : m_wifiManagementListeners)
                                    {
                                        listener.OnWiFiConnected();
                                    }

                                    // This runs for every COMPLETED event, including ones outside
                                    // an association attempt. It only reports a result when the
                                    // attempt's network id matches.
                                    onSuccessfulConnection();

                                    // A failure is reported when the system completed a connection
                                    // to some other network during the attempt. For example, if
                                    // the attempt's netId is 5 and the connection info reports 3,
                                    // this branch reports failure and returns to IDLE.
                                    if (m_state == WiFiManagementState.CONNECTING_TO_NETWORK &&
                                        m_wiFiCredentials != null &&
                                        m_wifiManager.getConnectionInfo().getNetworkId() != m_wiFiCredentials.netId)
                                    {
                                        NotifyConnectionResult(false);
                                    }
                                }
                                break;

                                // A drop only notifies listeners and leaves m_state unchanged. An
                                // attempt that never completes ends through the timeout in Update.
                                case DISCONNECTED:

                                    for (WiFiManagementListener listener : m_wifiManagementListeners)
                                    {
                                        listener.OnWiFiDisconnected();
                                    }

                                break;

                                default:
                                break;
                            }
                        }
                    }
                }
            }
        };

        NativeFeatures.m_context.registerReceiver(m_broadcastReceiver, SUPPLICANT_STATE_CHANGED_FILTER);
    }

    BroadcastReceiver m_broadcastReceiver = null;

    public void AddListener(WiFiManagementListener listener)
    {
        m_wifiManagementListeners.add(listener);
    }

    public void RemoveListener(WiFiManagementListener listener)
    {
        m_wifiManagementListeners.remove(listener);
    }

    /**
     * Must be called periodically while an attempt runs. Enabling WiFi completes asynchronously,
     * so ENABLING_WIFI polls IsWiFiEnabled. The move to CONNECTING_TO_NETWORK is what calls
     * DoConnectToWiFi.
     */
    public void Update()
    {
        switch (m_state)
        {
            case ENABLING_WIFI:

                if (IsWiFiEnabled())
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "WiFi is enabled. Connecting to network...");
                    TransitionToState(WiFiManagementState.CONNECTING_TO_NETWORK);
                }

                break;

            case CONNECTING_TO_NETWORK:

                // This is reached when the credentials were cleared, for example by disconnect, or
                // when EnableWiFi started the sequence without any credentials.
                if (m_wiFiCredentials == null)
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "No WiFi network to connect to. Going to IDLE");
                    TransitionToState(WiFiManagementState.IDLE);
                }

                break;

            case ERROR:
                TransitionToState(WiFiManagementState.IDLE);
                break;

            default:
                break;
        }

        // The timeout check runs after the switch, so a state that has just returned to IDLE is
        // not timed out.
        if (m_state != WiFiManagementState.IDLE)
        {
            long startTime = m_startTime;
            long currentTime = System.currentTimeMillis();

            long deltaTime;

            // When the wall clock reads earlier than the start, the else branch is used. For
            // example, a start of 1000 and a current time of 500 give Long.MAX_VALUE - 500, which
            // exceeds the limit and reports failure at once.
            if (currentTime >= startTime)
            {
                // For example, a start of 1000 and a current time of 12000 give 11000, which is
                // greater than 10000, so failure is reported.
                deltaTime = System.currentTimeMillis() - m_startTime;
            }
            else
            {
                long range = Long.MAX_VALUE - startTime;
                deltaTime = range + System.currentTimeMillis();
            }

            if (deltaTime > k_timeout_ms)
            {
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Timed out while connecting to WiFi");
                // The failure report returns m_state to IDLE, so this branch stops firing on later
                // Update calls.
                NotifyConnectionResult(false);
            }
        }
    }


    /**
     * Returns false when the state is unchanged or when a step failed. A failed step has already
     * called NotifyConnectionResult(false), which left m_state at IDLE, so newState is not stored
     * in that case.
     */
    private boolean TransitionToState(WiFiManagementState newState)
    {
        if (newState == m_state) return false; // No transition needed

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Transitioning from " + m_state.toString() + " to " + newState.toString() + " ...");

        switch (newState)
        {
            case IDLE:
                break;

            case ENABLING_WIFI:
                // The clock starts here, before WiFi is enabled, so the timeout counts from the
                // beginning of the attempt.
                m_startTime = System.currentTimeMillis();

                if (!IsWiFiEnabled())
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "WiFi disabled. Trying to enable ...");

                    // setWifiEnabled only requests the change. Its completion is detected later by
                    // Update polling IsWiFiEnabled.
                    if (!m_wifiManager.setWifiEnabled(true))
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't enable WiFi!");
                        NotifyConnectionResult(false);
                        return false;
                    }
                }
                else
                {
                    // A failed nested transition has already reported the failure.
                    if (!TransitionToState(WiFiManagementState.CONNECTING_TO_NETWORK))
                    {
                        return false;
                    }
                    else
                    {
                        // The nested call has already stored CONNECTING_TO_NETWORK. Returning here
                        // keeps that state from being overwritten with ENABLING_WIFI at the end of
                        // the method.
                        return true;
                    }
                }
                break;

            case CONNECTING_TO_NETWORK:

                // With null credentials the state still becomes CONNECTING_TO_NETWORK, and the
                // next Update drops it to IDLE.
                if (m_wiFiCredentials != null)
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Initiating network connection...");

                    if (!DoConnectToWiFi(m_wiFiCredentials))
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error initiating network connection ...");
                        NotifyConnectionResult(false);
                        return false;
                    }
                    else
                    {
                        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Network connection initiated...");
                    }
                }
                break;

            // The nested call sets m_state to IDLE. Returning before the assignment below keeps
            // ERROR from ever being stored.
            case ERROR:
                TransitionToState(WiFiManagementState.IDLE);
                return true;

            default:
                break;
        }

        m_state = newState;

        return true;
    }

    public boolean IsWiFiEnabled()
    {
        return m_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;
    }

    /**
     * A COMPLETED supplicant state means association and authentication have finished. It says
     * nothing about whether an IP address has been obtained.
     */
    public boolean IsConnectedViaWiFi()
    {
        WifiInfo wifiInfo = m_wifiManager.getConnectionInfo();
        SupplicantState state = wifiInfo.getSupplicantState();

        return state == SupplicantState.COMPLETED;
    }

    /**
     * When WiFi is off this starts the same ENABLING_WIFI sequence as an association. With no
     * credentials it then passes through CONNECTING_TO_NETWORK to IDLE on later Update calls. It
     * returns false if already in ENABLING_WIFI, because the transition would be unchanged.
     */
    public boolean EnableWiFi()
    {
        boolean enabled = IsWiFiEnabled();

        if (!enabled)
        {
            return TransitionToState(WiFiManagementState.ENABLING_WIFI);
        }

        return true;
    }

    public boolean AssociateWithWiFiAP(String SSID, String password)
    {
        // Refuses while another attempt is in progress.
        if (m_state != WiFiManagementState.IDLE) return false;

        WiFiNetworkInformation info = GetCurrentNetworkInfo();

        // info.SSID is never null here, and it has its surrounding quotes stripped. For example, a
        // connection reported as "\"Home\"" becomes Home, which matches SSID Home, and success is
        // reported synchronously to the listeners before this returns true.
        if (info.isValid && info.isConnected && info.SSID.equals(SSID))
        {
            NotifyConnectionResult(true);

            return true;
        }
        else
        {
            // m_state is IDLE here, so these credentials replace any left from a previous attempt.
            m_wiFiCredentials = new WiFiCredentials();

            m_wiFiCredentials.SSID = SSID;
            m_wiFiCredentials.BSSID = null;
            m_wiFiCredentials.password = password;

            return TransitionToState(WiFiManagementState.ENABLING_WIFI);
        }
    }


    public boolean AssociateWithWiFiAPBSSID(String BSSID, String password)
    {
        if (m_state != WiFiManagementState.IDLE) return false;

        GetCurrentNetworkInfo();

        // Unlike the SSID variant, this never short-circuits on an existing connection. It always
        // starts a new attempt.
        m_wiFiCredentials = new WiFiCredentials();

        m_wiFiCredentials.SSID = null;
        m_wiFiCredentials.BSSID = BSSID;
        m_wiFiCredentials.password = password;

        return TransitionToState(WiFiManagementState.ENABLING_WIFI);
    }



    /**
     * Builds a fresh snapshot on each call, using DHCP data first and falling back to the
     * interface's own addresses when DHCP gives no netmask.
     */
    public WiFiNetworkInformation GetCurrentNetworkInfo()
    {
        WiFiNetworkInformation networkInfo = new WiFiNetworkInformation();

        networkInfo.ip = "";
        networkInfo.SSID = "";
        networkInfo.subnetMask = "";
        networkInfo.gateway = "";
        networkInfo.RSSI = 0;
        networkInfo.isValid = true;

        networkInfo.isConnected = IsWiFiEnabled() && IsConnectedViaWiFi();

        if (networkInfo.isConnected)
        {
            WifiInfo info = m_wifiManager.getConnectionInfo();

            networkInfo.RSSI = info.getRssi();

            networkInfo.SSID = info.getSSID();

            // When the platform withholds the name, the SSID is read instead from the extra info
            // of the WiFi NetworkInfo.
            if (networkInfo.SSID.equals("<unknown ssid>") || networkInfo.SSID.equals(""))
            {
                ConnectivityManager connectivityManager = (ConnectivityManager)NativeFeatures.m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiNetworkInfo != null)
                {
                    networkInfo.SSID = wifiNetworkInfo.getExtraInfo();
                }
            }

            if (networkInfo.SSID == null)
                networkInfo.SSID = "";

            if (networkInfo.SSID.equals(""))
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't get SSID!");
            else
                networkInfo.SSID = networkInfo.SSID.replaceAll("^\"|\"$", "");

            // The DhcpInfo integer addresses are turned into byte arrays by
            // NativeFeatures.extractBytes before being formatted.
            DhcpInfo dhcp = NativeFeatures.GetDHCPInfo();

            try
            {
                networkInfo.gateway = InetAddress.getByAddress(NativeFeatures.extractBytes(dhcp.gateway)).getHostAddress();
                networkInfo.subnetMask = InetAddress.getByAddress(NativeFeatures.extractBytes(dhcp.netmask)).getHostAddress();
            }
            catch (Exception e)
            {
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error while getting gateway and subnetMask");
                networkInfo.isValid = false;
            }

            // A positive DHCP netmask means the DHCP address and mask are used. Otherwise the
            // interface that owns the DHCP address is searched for an IPv4 address and its prefix
            // length.
            if (dhcp.netmask > 0)
            {
                try
                {
                    networkInfo.ip = InetAddress.getByAddress(NativeFeatures.extractBytes(dhcp.ipAddress)).getHostAddress();
                    networkInfo.subnetMask = InetAddress.getByAddress(NativeFeatures.extractBytes(dhcp.netmask)).getHostAddress();
                }
                catch (Exception e)
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't get WiFi interface IP address (" + e.getMessage() + ")");
                    networkInfo.isValid = false;
                }
            }
            else
            {
                try
                {
                    InetAddress inetAddress = InetAddress.getByAddress(NativeFeatures.extractBytes(dhcp.ipAddress));
                    NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
                    List<InterfaceAddress> interfaceAddressList = networkInterface.getInterfaceAddresses();

                    for (InterfaceAddress interfaceAddress : interfaceAddressList)
                    {
                        networkInfo.ip = interfaceAddress.getAddress().getHostAddress();

                        if (!networkInfo.ip.contains(":")) { // exclude IPV6 address
                            int prefix;
                            int shift;
                            int mask;
                            prefix = interfaceAddress.getNetworkPrefixLength();
                            // For a prefix of 24, shift is 8 and mask is 0xFF, so ~mask is
                            // 0xFFFFFF00. Those mask bits are then passed to extractReverseBytes.
                            shift = 32 - prefix;
                            mask = (1 << shift) - 1;
                            networkInfo.subnetMask = InetAddress.getByAddress(NativeFeatures.extractReverseBytes(~mask)).getHostAddress();
                            break;
                        }
                        else
                            networkInfo.ip = "";
                    }
                }
                catch (Exception e)
                {
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Can't get WiFi interface IP address (" + e.getMessage() + ")");
                    networkInfo.isValid = false;
                }
            }

            if (networkInfo.ip.equals("")) networkInfo.isValid = false;
        }

        return networkInfo;
    }

    /**
     * Records the currently connected network so disconnect can restore it. It then picks or
     * creates a configuration, stores its id in the credentials and asks the system to join it. It
     * returns false on any failed step and leaves the failure report to the caller.
     */
    private boolean DoConnectToWiFi(WiFiCredentials a_credentials)
    {
        if (!IsWiFiEnabled())
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "WiFi not enabled!");
            return false;
        }

        WifiInfo info = m_wifiManager.getConnectionInfo();

        m_previousWiFiCredentials = new WiFiCredentials();

        m_previousWiFiCredentials.SSID = info.getSSID();
        m_previousWiFiCredentials.netId = info.getNetworkId();

        boolean registered = false;

        int networkID = -1;
        int prevMax = 0;

        List<WifiConfiguration> configuredNetworks = m_wifiManager.getConfiguredNetworks();

        for( WifiConfiguration configuredNetwork : configuredNetworks )
        {
            // Configured SSIDs are stored quoted, so the search compares against the quoted form.
            // Only the first match is taken.
            if (configuredNetwork.SSID != null && configuredNetwork.SSID.equals("\"" + a_credentials.SSID + "\"") && !registered)
            {
                networkID = configuredNetwork.networkId;
                registered = true;
            }

            // The highest priority among all configured networks is used below to rank the new
            // network above them.
            if (configuredNetwork.priority > prevMax) prevMax = configuredNetwork.priority;
        }

        // disableNetwork is only called for a matching saved network, because the &&
        // short-circuits when registered is false.
        boolean disabled = registered && m_wifiManager.disableNetwork(networkID);

        // An already configured network is reused only if it could not be disabled
        if (!registered || disabled)
        {
            WifiConfiguration wifiCfg = new WifiConfiguration();

            if (a_credentials.SSID != null)
                wifiCfg.SSID = "\"" + a_credentials.SSID + "\"";
            else
                wifiCfg.BSSID = a_credentials.BSSID;

            // A quoted preSharedKey is read by WifiConfiguration as a passphrase rather than a hex
            // key.
            wifiCfg.preSharedKey = "\"" + a_credentials.password + "\"";

            wifiCfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiCfg.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiCfg.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiCfg.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

            wifiCfg.networkId = 0;

            // For example, a highest existing priority of 3 gives 10003, while 95000 is capped at
            // 99999.
            prevMax = Math.min(prevMax + 10000, 99999);
            wifiCfg.priority = prevMax;

            // addNetwork returns a negative id on failure.
            networkID = m_wifiManager.addNetwork(wifiCfg);

            if (networkID < 0)
            {
                NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error adding network!");
                return false;
            }
        }

        // Stored before connecting, because the COMPLETED handler and onSuccessfulConnection
        // compare the connected network id with this value.
        a_credentials.netId = networkID;

        m_wifiManager.disconnect();

        // Passing true asks the system to disable the other configured networks while it attempts
        // this one. reconnect then starts the join.
        if (! m_wifiManager.enableNetwork(networkID, true))
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error enabling new network!!");
            return false;
        }

        if (!m_wifiManager.reconnect())
        {
            NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "Error connecting to new network!!");
            return false;
        }

        return true;
    }


    /**
     * m_state is reset to IDLE before the listeners run, whether the result is success or failure,
     * since ERROR switches straight to IDLE. A listener can therefore start a new association from
     * inside its callback, because AssociateWith* require IDLE.
     */
    void  NotifyConnectionResult(boolean isConnected)
    {
        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "NOTIFY CALLBACK ( " + isConnected + " ) ");

        if (isConnected)
        {
            TransitionToState(WiFiManagementState.IDLE);
        }
        else
        {
            TransitionToState(WiFiManagementState.ERROR);
        }

        WiFiAPAssociationResult result = new WiFiAPAssociationResult();

        result.success = isConnected;

        for (WiFiManagementListener listener : m_wifiManagementListeners)
        {
            listener.OnWiFiConnectionResult(result);
        }
    }

    /**
     * On a successful connection, binds the process traffic to the WiFi network so that it
     * does not go through mobile data instead.
     * */
    @TargetApi(21)
    private void onSuccessfulConnection()
    {
        // Evaluated when COMPLETED arrives and captured for the asynchronous callback below.
        final boolean isAPConnectionResult = m_wiFiCredentials != null && m_wifiManager.getConnectionInfo().getNetworkId() == m_wiFiCredentials.netId;

        NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "Forcing traffic through WiFi network. Is AP connection result = " + isAPConnectionResult);

        // On API 21 and later, success is reported only after a WiFi network becomes available and
        // the process has been bound to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            //set the transport type to WIFI
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

            m_connectivityManager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Clears any earlier binding before binding to the newly available
                        // network.
                        m_connectivityManager.bindProcessToNetwork(null);
                        m_connectivityManager.bindProcessToNetwork(network);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    // The callback unregisters itself after its first onAvailable. Each COMPLETED
                    // event registers a new one and binds only once.
                    m_connectivityManager.unregisterNetworkCallback(this);

                    // The state is checked when the callback runs. If a timeout has already
                    // reported failure and returned to IDLE, no success report follows.
                    if (m_state == WiFiManagementState.CONNECTING_TO_NETWORK && isAPConnectionResult)
                    {
                        NotifyConnectionResult(true);
                    }
                }
            });
        }
        else // Pre lollipop ...
        {
            if (m_state == WiFiManagementState.CONNECTING_TO_NETWORK && isAPConnectionResult)
            {
                NotifyConnectionResult(true);
            }
        }
    }



    @TargetApi(17)
    private void DisableCaptivePortalCheck()
    {
    }


    /**
     * Always returns true, whatever happens in disconnect.
     */
    public boolean Disconnect()
    {
        disconnect();
        return true;
    }

    @TargetApi(21)
    public void disconnect()
    {
        if (m_wiFiCredentials != null)
        {
            m_wifiManager.removeNetwork(m_wiFiCredentials.netId);

            if (m_previousWiFiCredentials != null)
            {
                boolean disconnectResult = m_wifiManager.disconnect();

                if (disconnectResult)
                    NativeFeatures.Log(NativeFeatures.LogLevel.Info, k_WiFiTag, "successfully disconnecting from '" + m_wiFiCredentials.SSID
                            + "'");
                else
                    NativeFeatures.Log(NativeFeatures.LogLevel.Error, k_WiFiTag, "failed to disconnect from '" + m_wiFiCredentials.SSID
                            + "'");

                // -1 means no network was connected when the attempt began, so there is nothing to
                // re-enable.
                if (m_previousWiFiCredentials.netId != -1)
                    m_wifiManager.enableNetwork(m_previousWiFiCredentials.netId, true);
                m_wifiManager.reconnect();
                m_previousWiFiCredentials = null;
                m_wiFiCredentials = null;
            }
            else
            {
                Log.d(k_WiFiTag, "Disconnect called, but never called attemptToConnect");
            }
        }

        // Cleared on every path. An attempt still in CONNECTING_TO_NETWORK therefore drops to IDLE
        // on the next Update.
        m_wiFiCredentials = null;
    }
}
