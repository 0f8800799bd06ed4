/*
 * Defines a parameterless Ktor type-safe resource for the wallets/authenticate path.
 */
package io.lanvira.wallet.nativesigner

import io.ktor.resources.Resource
import kotlinx.serialization.Serializable

@Resource("wallets/authenticate")
@Serializable
internal object WalletAuthenticateResource
