package io.lanvira.auth.internal

internal data class InternalLanviraUser(
    val id: String,
    val linkedAccounts: List<InternalLinkedAccount>,
    val mfaMethods: List<InternalMfaMethod>,
) {
    fun hasEmbeddedWallet(): Boolean =
        linkedAccounts.firstOrNull { it.isEmbeddedWallet() } != null

    /**
     * Both getters return the first matching account's value, or null when none is linked.
     */
    fun getEmailAddress(): String? =
        linkedAccounts.filterIsInstance<InternalLinkedAccount.EmailAccount>().firstOrNull()?.emailAddress

    fun getPhoneNumber(): String? =
        linkedAccounts.filterIsInstance<InternalLinkedAccount.PhoneAccount>().firstOrNull()?.phoneNumber
}
