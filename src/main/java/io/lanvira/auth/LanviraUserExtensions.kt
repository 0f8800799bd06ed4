package io.lanvira.auth

import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.serializer

/**
 * Generate a Wallet API authorization signature for this request.
 *
 * @param payload The payload to sign
 * @return A Result containing the authorization signature string
 */
suspend inline fun <reified T> LanviraUser.generateAuthorizationSignature(payload: WalletApiPayload<T>): Result<String> {
    // Reified T lets the payload serializer be built from the call site's type, so callers need
    // not pass one.
    return this.generateAuthorizationSignature(payload, WalletApiPayload.serializer(serializer<T>()))
}
