/*
 * Serializable payload pairing an RPC request with an access token and the wallet's entropy id,
 * verifier, chain type and HD index.
 */
package io.lanvira.sdk.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.rpc.RpcRequestInfo
import kotlinx.serialization.Serializable

@Serializable
internal data class RpcRequestData(
   val accessToken: String,
   val entropyId: String,
   val entropyIdVerifier: String,
   val chainType: String,
   val hdWalletIndex: Int,
   val request: RpcRequestInfo
) {
  /**
   * Flattens EmbeddedWalletDetails into the primary fields, taking the entropy id and verifier
   * from its nested entropyWalletDetails, so callers pass only a token, the details and the
   * request.
   */
  constructor(
      accessToken: String,
      embeddedWalletDetails: EmbeddedWalletDetails,
      request: RpcRequestInfo
  ) : this(
      accessToken = accessToken,
      entropyId = embeddedWalletDetails.entropyWalletDetails.entropyId,
      entropyIdVerifier = embeddedWalletDetails.entropyWalletDetails.entropyIdVerifier,
      chainType = embeddedWalletDetails.chainType,
      hdWalletIndex = embeddedWalletDetails.hdWalletIndex,
      request = request
  )
}
