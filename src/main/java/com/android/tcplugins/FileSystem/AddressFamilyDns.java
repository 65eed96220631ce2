/*
 * OkHttp DNS resolver that filters and orders the system's addresses for a host according to the
 * connection's address-family flag. Flag 2 keeps only IPv6 addresses, flag 1 keeps only IPv4, and
 * any other value keeps both, with IPv4 leading and IPv6 entries woven in between them.
 */
package com.android.tcplugins.FileSystem;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

class AddressFamilyDns implements Dns {
    final WindowsLiveConnection connection;
    AddressFamilyDns(WindowsLiveConnection c) { this.connection = c; }
    @Override
    public List lookup(String hostname) throws UnknownHostException {
        // A null host is rejected at once with the same exception type used for every other lookup
        // failure here.
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        } else {
            try {
                List result;
                // getAllByName throws UnknownHostException itself when the name cannot be
                // resolved, and that passes straight to the caller.
                InetAddress[] addr = InetAddress.getAllByName(hostname);
                List ipv6Addr = null;
                result = new ArrayList(1);

                int localAddrtype = connection.getLocalAddressFlags();
                for(int i = 0; i < addr.length; ++i) {
                    // Allow either only ipv4 or ipv6 addresses if proper option is checked
                    if (localAddrtype == 2) {
                        // Ignore all ipv4-addresses
                        if (addr[i].getAddress().length > 4) {
                            result.add(addr[i]);
                        }
                    } else if (localAddrtype == 1) {
                        // Ignore ipv6-addresses
                        if (addr[i].getAddress().length == 4)
                            result.add(addr[i]);
                    } else {
                        // General setting? We use both, but prefer ipv4, treat ipv6 as second choice
                        if (addr[i].getAddress().length != 4) {
                            if (ipv6Addr == null) ipv6Addr = new ArrayList(1);
                            ipv6Addr.add(addr[i]);
                        } else
                            result.add(addr[i]);
                    }
                }
                // Interleaving example: IPv4 [A,B,C] and IPv6 [X,Y] give [A,X,B,Y,C]. Each IPv6
                // entry goes two slots after the previous one, and min clamps the slot to the list
                // end; with no IPv4 the slots are 0, 1, 2 and so on, so the IPv6 entries keep
                // their order.
                if (ipv6Addr != null) {
                    int min = Math.min(1, result.size());
                    for (int i = 0; i < ipv6Addr.size(); i++) {
                        result.add(min, ipv6Addr.get(i));
                        min += 2;
                        min = Math.min(min, result.size());
                    }
                }
                return result;

            } catch (NullPointerException e) {
                // A NullPointerException from the lookup is rewrapped with its cause, so callers
                // only have to handle UnknownHostException.
                UnknownHostException unknownHostException = new UnknownHostException("Broken system behaviour for dns lookup of "
                        .concat(hostname));
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }
}
