/*
 * Stand-in for the WireGuard tunnel library's config package, which no registry serves: a small
 * working parser of wg-quick text, written from what the app calls.
 */
package com.wireguard.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A tunnel's wg-quick configuration: one [Interface] with a PrivateKey and its Addresses, and any
 * number of [Peer] sections, each with a PublicKey. Attributes keep their order and text, so
 * {@link #toWgQuickString()} writes back what was read.
 */
public final class Config {
    private final Interface iface;
    private final List<Peer> peers;

    private Config(final Interface iface, final List<Peer> peers) {
        this.iface = iface;
        this.peers = Collections.unmodifiableList(peers);
    }

    public static Config parse(final String text) throws BadConfigException {
        Interface iface = null;
        final List<Peer> peers = new ArrayList<>();
        Map<String, String> section = null;
        String sectionName = null;
        final List<Map<String, String>> sections = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        int lineNumber = 0;
        for (final String rawLine : text.split("\r?\n")) {
            lineNumber++;
            final int hash = rawLine.indexOf('#');
            final String line = (hash < 0 ? rawLine : rawLine.substring(0, hash)).trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("[")) {
                sectionName = line.toLowerCase(Locale.ROOT);
                if (!sectionName.equals("[interface]") && !sectionName.equals("[peer]"))
                    throw new BadConfigException("Line " + lineNumber + ": unknown section " + line);
                section = new LinkedHashMap<>();
                sections.add(section);
                names.add(sectionName);
                continue;
            }
            final int equals = line.indexOf('=');
            if (section == null || equals <= 0)
                throw new BadConfigException("Line " + lineNumber + ": expected Key = Value in a section: " + line);
            // A repeated key keeps only its last value, so two Address or AllowedIPs lines leave
            // just the second, whereas the library adds the entries of each such line.
            section.put(line.substring(0, equals).trim().toLowerCase(Locale.ROOT), line.substring(equals + 1).trim());
        }
        for (int i = 0; i < sections.size(); i++) {
            if (names.get(i).equals("[interface]")) {
                if (iface != null)
                    throw new BadConfigException("More than one [Interface] section");
                iface = new Interface(sections.get(i));
            } else {
                peers.add(new Peer(sections.get(i)));
            }
        }
        if (iface == null)
            throw new BadConfigException("No [Interface] section");
        return new Config(iface, peers);
    }

    public Interface getInterface() {
        return iface;
    }

    public List<Peer> getPeers() {
        return peers;
    }

    /**
     * Writes back the stored attribute text in the fixed SPELLINGS order, unlike the library,
     * which rebuilds the wg-quick text from its parsed values.
     */
    public String toWgQuickString() {
        final StringBuilder text = new StringBuilder(iface.toWgQuickString());
        for (final Peer peer : peers)
            text.append('\n').append(peer.toWgQuickString());
        return text.toString();
    }

    private static String write(final String header, final Map<String, String> attributes, final String[] spellings) {
        final StringBuilder text = new StringBuilder(header).append('\n');
        for (final String spelling : spellings) {
            final String value = attributes.get(spelling.toLowerCase(Locale.ROOT));
            if (value != null)
                text.append(spelling).append(" = ").append(value).append('\n');
        }
        return text.toString();
    }

    private static void checkKnown(final Map<String, String> attributes, final String[] spellings, final String section)
            throws BadConfigException {
        outer:
        for (final String key : attributes.keySet()) {
            for (final String spelling : spellings)
                if (spelling.toLowerCase(Locale.ROOT).equals(key))
                    continue outer;
            throw new BadConfigException("Unknown attribute in " + section + ": " + key);
        }
    }

    private static int parseInt(final String value, final String name) throws BadConfigException {
        try {
            return Integer.parseInt(value);
        } catch (final NumberFormatException e) {
            throw new BadConfigException(name + " is not a number: " + value);
        }
    }

    private static Set<InetNetwork> parseNetworks(final String value) throws BadConfigException {
        final Set<InetNetwork> networks = new LinkedHashSet<>();
        if (value != null)
            for (final String part : value.split(","))
                if (!part.trim().isEmpty())
                    networks.add(InetNetwork.parse(part.trim()));
        return networks;
    }

    /** The [Interface] section. */
    public static final class Interface {
        private static final String[] SPELLINGS = {"PrivateKey", "Address", "DNS", "ListenPort", "MTU"};
        private final Map<String, String> attributes;
        private final Set<InetNetwork> addresses;

        private Interface(final Map<String, String> attributes) throws BadConfigException {
            checkKnown(attributes, SPELLINGS, "[Interface]");
            if (!attributes.containsKey("privatekey"))
                throw new BadConfigException("[Interface] has no PrivateKey");
            this.attributes = attributes;
            Key.fromBase64(attributes.get("privatekey"));
            // The DNS value is kept as text but never parsed, so a malformed DNS entry passes
            // here, unlike the library, which parses DNS servers and rejects bad ones.
            addresses = Collections.unmodifiableSet(parseNetworks(attributes.get("address")));
            if (attributes.containsKey("listenport"))
                parseInt(attributes.get("listenport"), "ListenPort");
            if (attributes.containsKey("mtu"))
                parseInt(attributes.get("mtu"), "MTU");
        }

        public Set<InetNetwork> getAddresses() {
            return addresses;
        }

        String toWgQuickString() {
            return write("[Interface]", attributes, SPELLINGS);
        }
    }

    /** A [Peer] section. */
    public static final class Peer {
        private static final String[] SPELLINGS =
                {"PublicKey", "PresharedKey", "AllowedIPs", "Endpoint", "PersistentKeepalive"};
        private final Map<String, String> attributes;
        private final Key publicKey;
        private final Optional<InetEndpoint> endpoint;

        private Peer(final Map<String, String> attributes) throws BadConfigException {
            checkKnown(attributes, SPELLINGS, "[Peer]");
            if (!attributes.containsKey("publickey"))
                throw new BadConfigException("[Peer] has no PublicKey");
            this.attributes = attributes;
            publicKey = Key.fromBase64(attributes.get("publickey"));
            if (attributes.containsKey("presharedkey"))
                Key.fromBase64(attributes.get("presharedkey"));
            parseNetworks(attributes.get("allowedips"));
            final String endpointText = attributes.get("endpoint");
            endpoint = endpointText == null ? Optional.empty() : Optional.of(InetEndpoint.parse(endpointText));
            if (attributes.containsKey("persistentkeepalive"))
                parseInt(attributes.get("persistentkeepalive"), "PersistentKeepalive");
        }

        public Key getPublicKey() {
            return publicKey;
        }

        public Optional<InetEndpoint> getEndpoint() {
            return endpoint;
        }

        String toWgQuickString() {
            return write("[Peer]", attributes, SPELLINGS);
        }
    }
}
