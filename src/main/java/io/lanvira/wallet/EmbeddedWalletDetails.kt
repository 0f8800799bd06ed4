package io.lanvira.wallet

data class EmbeddedWalletDetails(
    val id: String?,
    val address: String,
    val chainId: String?,
    val recoveryMethod: String?,
    val hdWalletIndex: Int,
    val chainType: String,
    val imported: Boolean,
    val entropyWalletDetails: EntropyWalletDetails
) {
    /**
     * TEE only when recoveryMethod is "lanvira-v2" and id is non-null; anything else, including null
     * recoveryMethod, yields OnDevice.
     */
    val lanviraStack: LanviraStack
        get() = if (recoveryMethod == "lanvira-v2" && id != null) {
            LanviraStack.TEE
        } else {
            LanviraStack.OnDevice
        }

    data class EntropyWalletDetails(
        val address: String,
        val entropyId: String,
        val entropyIdVerifier: String
    )
}
