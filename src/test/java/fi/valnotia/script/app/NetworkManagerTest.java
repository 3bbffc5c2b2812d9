/*
 * Runs NetworkManager setup against a live daemon. The finally blocks remove the plugin package
 * and the test connection even when an assertion fails.
 */
package fi.valnotia.script.app;

import static fi.valnotia.script.TestSupport.captureOut;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import fi.valnotia.script.Shell;

/**
 * Runs against the NetworkManager daemon that .ci/run starts.
 */
class NetworkManagerTest {

    @Test
    void installsNetworkManagerWithVpnPlugin() {
        try {
            NetworkManager.installNetworkManager(NetworkManager.VpnType.PPTP);
            assertTrue(Apt.isInstalled("network-manager"));
            assertTrue(Apt.isInstalled("network-manager-pptp-gnome"));
        } finally {
            // Only the plugin is purged; network-manager itself stays installed.
            Apt.purge("network-manager-pptp-gnome");
        }
    }

    @Test
    void addsOpenConnectConnectionOnce() {
        String name = "valnotia-test-vpn";
        try {
            // Extra map entries end up in vpn.data as "key = value" pairs next to the gateway.
            NetworkManager.addOpenConnectConnection(name, "vpn.example.com", Map.of("max_mtu", "1399"));
            String vpnData = Shell.user("nmcli", "--get-values", "vpn.data", "connection", "show", name);
            assertTrue(vpnData.contains("gateway = vpn.example.com"), vpnData);
            assertTrue(vpnData.contains("max_mtu = 1399"), vpnData);
            // A second add under the same name is skipped even with a different gateway.
            assertTrue(captureOut(() -> NetworkManager.addOpenConnectConnection(name, "other.example.com"))
                    .contains("SKIPPED: already exists"));
        } finally {
            // failOnError(false) keeps cleanup from throwing when the connection was never
            // created.
            Shell.Command.user("nmcli", "connection", "delete", name).failOnError(false).run();
        }
    }
}
