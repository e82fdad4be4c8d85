/*
 * Picks the physical network to route through, meaning one that is not a VPN and has internet
 * capability. choose scores every network with priority, and pick keeps the highest score,
 * preferring the current network when scores tie. If nothing scores, choose falls back to the
 * active network, but only if that network is usable.
 */
package org.amnezia.awg.backend;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.Arrays;
import java.util.function.ToIntFunction;

public final class PhysicalNetworks {
    private PhysicalNetworks() {}

    public static boolean usable(final NetworkCapabilities capabilities) {
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static Network choose(final ConnectivityManager connectivity, final Network current) {
        final Network active = connectivity.getActiveNetwork();
        final Network candidate = pick(Arrays.asList(connectivity.getAllNetworks()),
                network -> {
                    final NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
                    // Networks with missing capabilities or failing usable get -1, which pick
                    // treats as ineligible.
                    if (!usable(capabilities)) return -1;
                    return priority(capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                            network.equals(active), capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }, current);
        if (candidate != null) return candidate;
        // Reached only when no network ranked. The result is null when there is no active network
        // or its capabilities fail usable.
        return active == null || !usable(connectivity.getNetworkCapabilities(active)) ? null : active;
    }

    public static <T> T pick(final Iterable<T> candidates, final ToIntFunction<T> rank, final T current) {
        T best = null;
        // Starting at -1 lets a rank of 0 win over the empty state, so an eligible network with no
        // bonus flags can still be chosen.
        int bestRank = -1;
        for (final T candidate : candidates) {
            final int candidateRank = rank.applyAsInt(candidate);
            // On equal rank the current candidate wins.
            if (candidateRank < 0 || candidateRank <= bestRank && (candidateRank != bestRank || !candidate.equals(current))) continue;
            best = candidate;
            bestRank = candidateRank;
        }
        return best;
    }

    public static int priority(final boolean validated, final boolean active, final boolean transportWifi) {
        // The weights are powers of two, so a higher flag outweighs all lower ones together: a
        // validated cellular network scores 4 and beats an unvalidated active Wi-Fi network, which
        // scores 3.
        return (validated ? 4 : 0) + (active ? 2 : 0) + (transportWifi ? 1 : 0);
    }
}
