/*
 * Presents the signed-in user by reading id, identity token, linked accounts and MFA methods from
 * InternalAuthManager on every access, each read passing an extractor plus a fallback value, so
 * nothing is cached here. Wallet lists are rebuilt on each read from the linked accounts through
 * the Ethereum and Solana factories. Wallet creation goes through EmbeddedWalletManager, then
 * refreshes the session and looks the new address up in those rebuilt lists before connecting.
 * Authorization signatures come from encoding a payload through JsonCanonicalizer and passing the
 * result to UserSigner. Equality and hashing use the same live values, so they follow the session
 * as it changes.
 */
package io.lanvira.auth

import io.lanvira.auth.internal.InternalAuthManager
import io.lanvira.auth.internal.InternalLinkedAccount
import io.lanvira.auth.internal.InternalMfaMethod
import io.lanvira.auth.internal.embeddedEthereumWalletAccounts
import io.lanvira.auth.internal.embeddedSolanaWalletAccounts
import io.lanvira.auth.internal.primaryWalletForEntropyInfo
import io.lanvira.auth.internal.toEmbeddedWalletDetails
import io.lanvira.auth.internal.toLinkedAccount
import io.lanvira.auth.internal.toMfaMethod
import io.lanvira.auth.mfa.LanviraUserMfa
import io.lanvira.logging.LanviraLogger
import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.EmbeddedWalletException
import io.lanvira.wallet.EmbeddedWalletManager
import io.lanvira.wallet.ethereum.EmbeddedEthereumWallet
import io.lanvira.wallet.ethereum.EmbeddedEthereumWalletFactory
import io.lanvira.wallet.migration.WalletMigration
import io.lanvira.wallet.solana.EmbeddedSolanaWallet
import io.lanvira.wallet.solana.EmbeddedSolanaWalletFactory
import io.lanvira.wallet.walletApi.JsonCanonicalizer
import io.lanvira.wallet.walletApi.WalletApiPayload
import io.lanvira.wallet.webview.UserSigner

import kotlinx.serialization.KSerializer

import me.tatarka.inject.annotations.Assisted
import me.tatarka.inject.annotations.Inject

/**
 * Built by the injector, with InternalAuthManager supplied by the caller as the assisted argument
 * and every other dependency taken from the graph.
 */
@Inject
internal class RealLanviraUser(
    @Assisted private val internalAuthManager: InternalAuthManager,
    private val embeddedEthereumWalletFactory: EmbeddedEthereumWalletFactory,
    private val embeddedSolanaWalletFactory: EmbeddedSolanaWalletFactory,
    private val embeddedWalletManager: EmbeddedWalletManager,
    private val walletMigration: WalletMigration,
    private val lanviraLogger: LanviraLogger,
    private val lazyMfa: Lazy<LanviraUserMfa>,
    private val lazyUserSigner: Lazy<UserSigner>,
    private val lazyJsonCanonicalizer: Lazy<JsonCanonicalizer>,
) : LanviraUser {
    /**
     * Delegating to the Lazy resolves UserSigner only on the first signature request, not when the
     * user object is built.
     */
    private val userSigner by lazyUserSigner

    private val jsonCanonicalizer by lazyJsonCanonicalizer

    /**
     * The MFA object is likewise resolved only on first access.
     */
    override val mfa by lazyMfa

    /**
     * Read fresh on every access; when the fallback applies the id is an empty string, which
     * toString, equals and hashCode then use as it is.
     */
    override val id: String
        get() = internalAuthManager.authenticatedOrDefault ({
            it.user.id
        }) { "" }

    /**
     * Maps a new list on every read, so each access allocates and reflects whatever the auth
     * manager currently returns.
     */
    override val linkedAccounts: List<LinkedAccount>
        get() = internalLinkedAccounts.map { it.toLinkedAccount() }

    override val mfaMethods: List<MfaMethod>
        get() = internalMfaMethods.map { it.toMfaMethod() }

    /**
     * Null when the fallback applies; toString then prints None.
     */
    override val identityToken: String?
        get() = internalAuthManager.authenticatedOrDefault({ it.identityToken }, { null })

    private val internalLinkedAccounts: List<InternalLinkedAccount>
        get() = internalAuthManager.authenticatedOrDefault({
            it.user.linkedAccounts
        }) { emptyList() }

    private val internalMfaMethods: List<InternalMfaMethod>
        get() = internalAuthManager.authenticatedOrDefault({
            it.user.mfaMethods
        }) { emptyList() }

    /**
     * Returns empty when primaryWalletForEntropyInfo finds nothing, even if Ethereum wallet
     * accounts exist, because each wallet's details are built relative to that primary wallet.
     * Each read creates new wallet objects through the factory.
     */
    override val embeddedEthereumWallets: List<EmbeddedEthereumWallet>
        get() {
            val primaryWallet = internalLinkedAccounts.primaryWalletForEntropyInfo()
                ?: return emptyList()

            return internalLinkedAccounts.embeddedEthereumWalletAccounts().map { wallet ->
                embeddedEthereumWalletFactory.create(
                    wallet.toEmbeddedWalletDetails(primaryWallet),
                )
            }
        }

    /**
     * Same shape as the Ethereum list, including the empty result when no primary wallet is found.
     */
    override val embeddedSolanaWallets: List<EmbeddedSolanaWallet>
        get() {
            val primaryWallet = internalLinkedAccounts.primaryWalletForEntropyInfo()
                ?: return emptyList()

            return internalLinkedAccounts.embeddedSolanaWalletAccounts().map { wallet ->
                embeddedSolanaWalletFactory.create(wallet.toEmbeddedWalletDetails(primaryWallet))
            }
        }

    /**
     * map { } turns a successful result into Unit and passes a failure through unchanged.
     */
    override suspend fun refresh(): Result<Unit> =
        internalAuthManager.refreshUser().map { }

    /**
     * Only the access token is kept from the session result; any failure passes through.
     */
    override suspend fun getAccessToken(): Result<String> =
        internalAuthManager.refreshSessionIfNeeded().map { it.accessToken }

    override suspend fun migrateWalletsIfNeeded(): Result<Unit> =
        internalAuthManager.migrateWalletsIfNeeded()

    /**
     * Encodes the payload with the caller's serializer and signs the encoded result, so both sides
     * must use the same serializer to reproduce it.
     */
    override suspend fun <T> generateAuthorizationSignature(
        payload: WalletApiPayload<T>,
        serializer: KSerializer<WalletApiPayload<T>>,
    ): Result<String> {
        // The non-local return inside getOrElse exits the whole function with the encoding
        // failure, so the signer is never called.
        val encoded = jsonCanonicalizer.encode(serializer, payload).getOrElse {
                exception ->
            return Result.failure(exception)
        }

        return userSigner.signature(encoded)
    }

    /**
     * Signs the bytes exactly as given, with no canonicalization step, so the caller must supply
     * the final bytes to be signed.
     */
    override suspend fun generateAuthorizationSignature(
        payload: ByteArray,
    ): Result<String> = userSigner.signature(payload)

    override suspend fun createEthereumWallet(
        allowAdditional: Boolean,
    ): Result<EmbeddedEthereumWallet> {
        // allowAdditional goes straight to the manager; a failure there returns before any session
        // refresh.
        val newWalletAddress = embeddedWalletManager.createEthereumWallet(allowAdditional).getOrElse {
            return Result.failure(it)
        }
        // The lambda reads embeddedEthereumWallets only after the refresh inside onWalletCreated,
        // so the list is rebuilt from post-refresh linked accounts.
        return onWalletCreated(newWalletAddress) { embeddedEthereumWallets }
    }

    override suspend fun createSolanaWallet(
        allowAdditional: Boolean,
    ): Result<EmbeddedSolanaWallet> {
        // Same flow as the Ethereum case, with the Solana list read after the refresh.
        val newWalletAddress = embeddedWalletManager.createSolanaWallet(allowAdditional).getOrElse {
            return Result.failure(it)
        }
        return onWalletCreated(newWalletAddress) { embeddedSolanaWallets }
    }

    // Refreshes the session so the new wallet shows up in the user's wallets, then connects it.
    private suspend fun <T : EmbeddedWallet> onWalletCreated(
        newWalletAddress: String,
        getWallets: () -> List<T>,
    ): Result<T> {
        lanviraLogger.info("New embedded wallet created. Wallet address: $newWalletAddress")
        // A failed refresh is returned as is, so the wallet is then neither looked up nor
        // connected.
        internalAuthManager.refreshSession().getOrElse {
            return Result.failure(it)
        }
        // Matches by exact address string; if the refreshed list lacks it, for example because no
        // primary wallet exists and the getter returns empty, the call fails although the manager
        // reported success.
        val wallet = getWallets().firstOrNull { it.address == newWalletAddress }
            ?: return Result.failure(EmbeddedWalletException("Failed to create embedded wallet."))
        // Runs only once the wallet is found, so a failed lookup never triggers a connection.
        embeddedWalletManager.connectWalletIfNeeded()
        return Result.success(wallet)
    }

    override fun toString(): String {
        val linkedAccountsString =
            linkedAccounts.map {
                prettyPrint(it)
            }

        val mfaMethodsString =
            mfaMethods.map {
                prettyPrint(it)
            }

        // A 40-character token prints as its first 10 characters followed by "...", a 4-character
        // token prints whole plus "...", and null prints None.
        val prettyIdentityToken = identityToken?.take(10)?.plus("...") ?: "None"

        // trimIndent runs on the string after interpolation, so multi-line account blocks, whose
        // lines start at column zero, lower the common indent and the template lines can keep
        // their spaces. super.toString() calls the overridden hashCode, so Instance shows the
        // content hash, not an identity hash.
        return """
    LanviraUser(
      ID: '${id}',

      Linked Accounts:
      $linkedAccountsString,

      MFA Methods:
      $mfaMethodsString,

      Instance: ${super.toString()},

      Identity Token: $prettyIdentityToken
    )
    """.trimIndent()
    }

    /**
     * A when expression without else compiles only if it covers every subtype, so adding a
     * LinkedAccount subtype requires a new branch here. Optional fields print N/A when null.
     */
    private fun prettyPrint(linkedAccount: LinkedAccount): String =
        when (linkedAccount) {
            is LinkedAccount.CustomAuth ->
                """
        
        CustomAuth(
          User id: ${linkedAccount.customUserId} 
        )
         
      """.trimIndent()

            is LinkedAccount.GoogleOAuthAccount ->
                ("""
        
        GoogleOAuth(
          Subject: ${linkedAccount.subject}
          Email: ${linkedAccount.email}
          Name: ${linkedAccount.name ?: "N/A"}
          First Verified At: ${linkedAccount.firstVerifiedAt}
          Latest Verified At: ${linkedAccount.latestVerifiedAt}
        )
         
      """).trimIndent()

            is LinkedAccount.TwitterOAuthAccount ->
                ("""
        
        TwitterOAuth(
          Subject: ${linkedAccount.subject}
          Username: ${linkedAccount.username}
          Name: ${linkedAccount.name ?: "N/A"}
          Email: ${linkedAccount.email ?: "N/A"}
          Profile Picture URL: ${linkedAccount.profilePictureUrl ?: "N/A"}
          First Verified At: ${linkedAccount.firstVerifiedAt}
          Latest Verified At: ${linkedAccount.latestVerifiedAt}
        )
         
      """).trimIndent()

            is LinkedAccount.DiscordOAuthAccount ->
                ("""
        
        DiscordOAuth(
          Subject: ${linkedAccount.subject}
          Username: ${linkedAccount.username}
          Email: ${linkedAccount.email ?: "N/A"}
          First Verified At: ${linkedAccount.firstVerifiedAt}
          Latest Verified At: ${linkedAccount.latestVerifiedAt}
        )
         
      """).trimIndent()

            is LinkedAccount.EmailAccount ->
                """
        
        Email(
          address: ${linkedAccount.emailAddress} 
        )
         
      """.trimIndent()

            is LinkedAccount.EmbeddedEthereumWalletAccount ->
                ("""
        
        EthereumWallet(
          id=${linkedAccount.id},
          address=${linkedAccount.address},
          hdWalletIndex=${linkedAccount.hdWalletIndex},
          chainId=${linkedAccount.chainId},
          recoveryMethod=${linkedAccount.recoveryMethod},
          imported=${linkedAccount.imported}
        )
        
      """).trimIndent()

            is LinkedAccount.EmbeddedSolanaWalletAccount ->
                ("""
        
        SolanaWallet(
          id=${linkedAccount.id},
          address=${linkedAccount.address},
          hdWalletIndex=${linkedAccount.hdWalletIndex},
          chainId=${linkedAccount.chainId},
          recoveryMethod=${linkedAccount.recoveryMethod},
          imported=${linkedAccount.imported}
        )
        
      """).trimIndent()

            is LinkedAccount.ExternalWalletAccount ->
                ("""
        
        ExternalWallet(
          address=${linkedAccount.address},
          chainId=${linkedAccount.chainId},
          chainType=${linkedAccount.chainType.name},
          recoveryMethod=${linkedAccount.connectorType}
        )
        
      """).trimIndent()

            is LinkedAccount.PhoneAccount ->
                """

        SMS(
          phoneNumber: ${linkedAccount.phoneNumber},
        )

      """.trimIndent()

            is LinkedAccount.TelegramAccount ->
                ("""

        Telegram(
          Telegram User ID: ${linkedAccount.telegramUserId}
          First Name: ${linkedAccount.firstName ?: "N/A"}
          Username: ${linkedAccount.username ?: "N/A"}
          First Verified At: ${linkedAccount.firstVerifiedAt ?: "N/A"}
          Latest Verified At: ${linkedAccount.latestVerifiedAt ?: "N/A"}
        )

      """).trimIndent()

            is LinkedAccount.PasskeyAccount ->
                ("""

        Passkey(
          Credential ID: ${linkedAccount.credentialId}
          Authenticator Name: ${linkedAccount.authenticatorName ?: "N/A"}
          Created With Browser: ${linkedAccount.createdWithBrowser ?: "N/A"}
          Created With OS: ${linkedAccount.createdWithOs ?: "N/A"}
          Created With Device: ${linkedAccount.createdWithDevice ?: "N/A"}
          Public Key: ${linkedAccount.publicKey ?: "N/A"}
          Enrolled In MFA: ${linkedAccount.enrolledInMfa}
          Verified At: ${linkedAccount.verifiedAt}
          First Verified At: ${linkedAccount.firstVerifiedAt ?: "N/A"}
          Latest Verified At: ${linkedAccount.latestVerifiedAt ?: "N/A"}
        )

      """).trimIndent()
        }

    /**
     * Also exhaustive without else, so a new MfaMethod subtype needs its own branch.
     */
    private fun prettyPrint(mfaMethod: MfaMethod): String =
        when (mfaMethod) {
            is MfaMethod.Passkey ->
                ("""

        Passkey MFA(
          Verified At: ${mfaMethod.verifiedAt}
        )

      """).trimIndent()
            is MfaMethod.Sms ->
                ("""

        SMS MFA(
          Verified At: ${mfaMethod.verifiedAt}
        )

      """).trimIndent()
            is MfaMethod.Totp ->
                ("""

        TOTP MFA(
          Verified At: ${mfaMethod.verifiedAt}
        )

      """).trimIndent()
        }

    /**
     * Compares live values, so two instances are equal when their data matches whatever manager
     * backs them, and two users both on fallback values (empty id and lists) compare equal.
     */
    override fun equals(other: Any?): Boolean =
        other is RealLanviraUser &&
            this.id == other.id &&
            this.linkedAccounts == other.linkedAccounts &&
            this.mfaMethods == other.mfaMethods

    /**
     * Combines the same three values as equals with the 31 multiplier, keeping hashCode consistent
     * with equality; since values are read live, the hash changes whenever the session data does.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + linkedAccounts.hashCode()
        result = 31 * result + mfaMethods.hashCode()
        return result
    }
}
