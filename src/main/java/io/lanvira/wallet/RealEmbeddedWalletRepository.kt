package io.lanvira.wallet

import io.lanvira.wallet.ethereum.RpcUrls

// Prefers the Lanvira RPC, then Infura, then Blast, falling back to the default endpoint.
internal fun RpcUrls.getPreferredEndpointWithApiKeys(lanviraAppId: String): String? {
    // Only the first HTTP URL of each provider is used; a null provider or empty list falls
    // through to the next.
    lanvira?.http?.firstOrNull()?.let {
        return "$it/?lanviraAppId=${lanviraAppId}"
    }
    infura?.http?.firstOrNull()?.let {
        return "$it/INFURA_API_KEY"
    }
    blast?.http?.firstOrNull()?.let {
        return "$it/BLAST_API_KEY"
    }
    // Returns null when the default list is empty.
    return default.http.firstOrNull()
}
