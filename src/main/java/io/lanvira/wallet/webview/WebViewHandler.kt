package io.lanvira.wallet.webview

import io.lanvira.wallet.EmbeddedWalletDetails
import io.lanvira.wallet.ethereum.EthereumRpcRequest
import io.lanvira.wallet.solana.SolanaSignMessageResponse
import io.lanvira.wallet.solana.SolanaSignTransactionResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.ClearMfaResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.ConnectWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.CreateAdditionalWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.CreateEthereumWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.CreateSolanaWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.DelegateWalletsResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.RecoverWalletResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.SetMfaTokenResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.UserSignerSignResponse
import io.lanvira.wallet.webview.LanviraIFrameSuccessResponse.WalletRpcResponse

/**
 * WebView handler for managing embedded wallet operations
 */
internal interface WebViewHandler {
    /**
     * Check if WebView is initialized
     */
    fun isWebViewInitialized(): Boolean

    /**
     * Ensure WebView is loaded and initialized
     */
    suspend fun ensureWebViewLoaded()

    /**
     * Create the WebView and start loading the wallet iframe
     */
    suspend fun initializeWebView()

    /**
     * Destroy the WebView on logout
     */
    suspend fun logout()

    /**
     * Create an Ethereum wallet
     */
    suspend fun createEthereumWallet(
        accessToken: String,
        existingSolanaWalletAddress: String?,
    ): IFrameResponse<CreateEthereumWalletResponse>

    /**
     * Create a Solana wallet
     */
    suspend fun createSolanaWallet(
        accessToken: String,
        existingEthereumWalletAddress: String?,
    ): IFrameResponse<CreateSolanaWalletResponse>

    /**
     * Recover an existing wallet
     */
    suspend fun recoverWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<RecoverWalletResponse>

    /**
     * Connect to an existing wallet without recovery
     */
    suspend fun connectWallet(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
    ): IFrameResponse<ConnectWalletResponse>

    /**
     * Create an additional wallet at the given HD wallet index
     */
    suspend fun createAdditionalWallet(
        accessToken: String,
        chainType: String,
        entropyId: String,
        entropyIdVerifier: String,
        hdWalletIndex: Int,
    ): IFrameResponse<CreateAdditionalWalletResponse>

    /**
     * Set MFA (Multi-Factor Authentication) token for the user
     */
    suspend fun setMfaToken(
        data: MfaSetTokenRequestData,
    ): IFrameResponse<SetMfaTokenResponse>

    /**
     * Clear MFA (Multi-Factor Authentication) token for the user
     */
    suspend fun clearMfa(
        data: ClearMfaRequestData,
    ): IFrameResponse<ClearMfaResponse>

    /**
     * Delegates the wallets in delegatedWalletsDetails together with the given root wallet, using
     * the caller's access token. The outcome comes back as an IFrameResponse, as with the other
     * WebView operations. Only the Solana RPC methods in this interface return a Result instead.
     */
    suspend fun delegateWallets(
        accessToken: String,
        rootWalletDetails: EmbeddedWalletDetails,
        delegatedWalletsDetails: List<EmbeddedWalletDetails>,
    ): IFrameResponse<DelegateWalletsResponse>

    /**
     * Signs raw message bytes with the user signer. Unlike ethereumRpc and the Solana signing
     * methods, it takes no EmbeddedWalletDetails: only the access token and the message are
     * supplied, so no particular embedded wallet is named in the call.
     */
    suspend fun signWithUserSigner(
        accessToken: String,
        message: ByteArray,
    ): IFrameResponse<UserSignerSignResponse>

    /**
     * Execute an Ethereum RPC request through the embedded wallet WebView
     */
    suspend fun ethereumRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        request: EthereumRpcRequest,
    ): IFrameResponse<WalletRpcResponse<String>>

    /**
     * Execute a Solana signTransaction RPC request through the embedded wallet WebView
     * @param accessToken The user's access token
     * @param embeddedWalletDetails The wallet details for the Solana wallet
     * @param transaction The serialized transaction to sign
     * @return SolanaSignTransactionResponse containing the signed transaction
     */
    suspend fun solanaSignTransactionRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        transaction: ByteArray,
    ): Result<SolanaSignTransactionResponse>

    /**
     * Execute a Solana signMessage RPC request through the embedded wallet WebView
     * @param accessToken The user's access token
     * @param embeddedWalletDetails The wallet details for the Solana wallet
     * @param message The serialized bytes of the message to sign
     * @return SolanaSignMessageResponse containing the signed message
     */
    suspend fun solanaSignMessageRpc(
        accessToken: String,
        embeddedWalletDetails: EmbeddedWalletDetails,
        message: ByteArray,
    ): Result<SolanaSignMessageResponse>
}
