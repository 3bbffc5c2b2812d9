package fi.valnotia.script.app;

import fi.valnotia.script.Shell;
import fi.valnotia.script.Step;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Debian Network Manager.
 * <p>
 * This utility class provides methods for NetworkManager installation and
 * configuration. All operations are idempotent and will skip if resources
 * already exist.
 * <p>
 * Example usage:
 * <pre>{@code
 * NetworkManager.installNetworkManager(OPENCONNECT);
 * NetworkManager.addOpenConnectConnection("test-vpn", "vpn.example.com", Map.of("max_mtu", "1399"));
 * }</pre>
 */
public class NetworkManager {

    /**
     * Each constant adds exactly one package to the install list in installNetworkManager.
     */
    public enum VpnType {
        OPENVPN, WIREGUARD, PPTP, L2TP, SSTP, OPENCONNECT
    }

    /**
     * Install NetworkManager with optional VPN plugins.
     *
     * @param vpnTypes optional VPN types to install plugins for
     */
    public static void installNetworkManager(VpnType... vpnTypes) {
        try (Step step = Step.start("NetworkManager: install")) {
            List<String> packages = new ArrayList<>();
            packages.add("network-manager");
            // With no arguments, only "network-manager" is installed.
            for (VpnType vpnType : vpnTypes) {
                switch (vpnType) {
                    case OPENVPN -> packages.add("network-manager-openvpn-gnome");
                    case WIREGUARD -> packages.add("wireguard");
                    case PPTP -> packages.add("network-manager-pptp-gnome");
                    case L2TP -> packages.add("network-manager-l2tp-gnome");
                    case SSTP -> packages.add("network-manager-sstp-gnome");
                    case OPENCONNECT -> packages.add("network-manager-openconnect-gnome");
                }
            }
            Apt.install(packages);
        }
    }

    /**
     * Add an OpenConnect VPN connection to NetworkManager.
     * <p>
     * Defaults are configured for AnyConnect compatibility with TOTP second factor.
     *
     * @param connectionName  user review name for the connection
     * @param gateway         VPN gateway (e.g. "vpn.example.com")
     * @param vpnDataOverrides optional VPN property overrides
     */
    public static void addOpenConnectConnection(String connectionName, String gateway, Map<String, Object> vpnDataOverrides) {
        try (Step step = Step.start("NetworkManager: create OpenConnect VPN connection: " + connectionName)) {
            // Only the connection name is checked. An existing connection keeps its old gateway
            // and settings, even if different values are passed now.
            if (hasConnection(connectionName)) {
                step.skip("already exists");
                return;
            }

            List<String> command = new ArrayList<>();
            command.add("nmcli");
            command.add("connection");
            command.add("add");
            command.add("type");
            command.add("vpn");
            command.add("con-name");
            command.add(connectionName);
            command.add("vpn-type");
            command.add("openconnect");

            // Insertion order is kept so vpn.data comes out in a fixed order. An override replaces
            // a default in its original position, and new keys are appended at the end.
            Map<String, Object> vpnProperties = new LinkedHashMap<>();
            vpnProperties.put("authtype", "password");
            vpnProperties.put("autoconnect-flags", "0");
            vpnProperties.put("certsigs-flags", "0");
            vpnProperties.put("cookie-flags", "2");
            vpnProperties.put("disable_udp", "no");
            vpnProperties.put("enable_csd_trojan", "no");
            vpnProperties.put("gateway", gateway);
            vpnProperties.put("gateway-flags", "2");
            vpnProperties.put("gwcert-flags", "2");
            vpnProperties.put("lasthost-flags", "0");
            vpnProperties.put("pem_passphrase_fsid", "no");
            vpnProperties.put("prevent_invalid_cert", "no");
            vpnProperties.put("protocol", "anyconnect");
            vpnProperties.put("resolve-flags", "2");
            vpnProperties.put("stoken_source", "totp");
            vpnProperties.put("useragent", "AnyConnect");
            vpnProperties.put("xmlconfig-flags", "0");
            vpnProperties.putAll(vpnDataOverrides);

            // Gives, for example, "authtype = password, autoconnect-flags = 0, ...". Keys and
            // values are inserted as-is, using each value's toString, with no escaping.
            String vpnData = vpnProperties.entrySet().stream()
                    .map(e -> "%s = %s".formatted(e.getKey(), e.getValue()))
                    .collect(Collectors.joining(", "));

            command.add("vpn.data");
            command.add(vpnData);

            // The command is passed as an argument list, so the whole vpn.data string reaches
            // nmcli as one argument.
            Shell.user(command);
        }
    }

    /**
     * Add an OpenConnect VPN connection with default options.
     *
     * @param connectionName user reviewable name for the connection
     * @param gateway        VPN gateway (e.g. vpn.example.com)
     */
    public static void addOpenConnectConnection(String connectionName, String gateway) {
        addOpenConnectConnection(connectionName, gateway, Map.of());
    }

    private static boolean hasConnection(String name) {
        // In terse output the fields are colon separated, NAME:UUID:TYPE:DEVICE. Rows of type vpn
        // match, whether inactive (empty device) or active. The "name:" prefix keeps "work" from
        // matching "work-2".
        return Arrays.stream(Shell.user("nmcli", "-t", "connection").split("\n"))
                .filter(r -> r.matches(".*:vpn:[^:]*"))
                .anyMatch(r -> r.startsWith(name + ":"));
    }
}
