package io.lanvira.auth.internal

internal data class InternalLanviraUser(
    val id: String,
    val linkedAccounts: List<InternalLinkedAccount>,
    val mfaMethods: List<InternalMfaMethod>,
) {
    fun hasEmbeddedWallet(): Boolean =
        linkedAccounts.firstOrNull { it.isEmbeddedWallet } != null

    /**
     * Both properties return the first matching account's value, or null when none is linked.
     */
    val emailAddress: String?
        get() =
            linkedAccounts.filterIsInstance<InternalLinkedAccount.EmailAccount>().firstOrNull()?.emailAddress

    val phoneNumber: String?
        get() =
            linkedAccounts.filterIsInstance<InternalLinkedAccount.PhoneAccount>().firstOrNull()?.phoneNumber
}
