package com.evnonia.remit

import io.lanvira.standin.WalletSignatures
import java.math.BigInteger
import java.util.Base64
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.bouncycastle.crypto.signers.HMacDSAKCalculator

/** The user's wallets as the Dart side would reach them: fixed test keys that sign sign-in messages. */
object TestWallets {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val ethereumKey = BigInteger("4c0883a69102937d6231471b5dbb6204fe5129617082792ae468d01a3f362318", 16)
    /**
     * Normalized to affine form so the equality check against recovered keys compares like with
     * like.
     */
    private val ethereumPublicKey = curve.g.multiply(ethereumKey).normalize()
    /**
     * A fixed seed, so solanaAddress is the same on every run.
     */
    private val solanaKey = Ed25519PrivateKeyParameters(ByteArray(32) { (it * 7 + 1).toByte() }, 0)

    val ethereumAddress: String = WalletSignatures.ethereumAddress(ethereumPublicKey)
    val solanaAddress: String = WalletSignatures.base58Encode(solanaKey.generatePublicKey().encoded)

    /** personal_sign: 0x r || s || v (v 27/28), low s. */
    fun ethereumSign(message: String): String {
        val hash = WalletSignatures.personalMessageHash(message)
        // The HMAC calculator derives the nonce from key and hash, so one message always gives one
        // signature.
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(ethereumKey, ECDomainParameters(curve)))
        // Low s: any s above n/2 becomes n − s, and recovery below uses this final s.
        val (r, s) = signer.generateSignature(hash).let { (r, s) -> r to if (s > curve.n.shiftRight(1)) curve.n - s else s }
        // Tries ids 0 and 1; if neither recovers the key, first throws.
        val recId = (0..1).first { WalletSignatures.recover(hash, r, s, it) == ethereumPublicKey }
        // r and s give 64 hex digits each, and v gives two digits (1b or 1c), making 0x plus 130
        // hex digits.
        return "0x" + r.hex32() + s.hex32() + "%02x".format(27 + recId)
    }

    /** Ed25519 signature of the message's UTF-8 bytes, base64. */
    fun solanaSign(message: String): String = Ed25519Signer().run {
        init(true, solanaKey)
        message.encodeToByteArray().let { update(it, 0, it.size) }
        Base64.getEncoder().encodeToString(generateSignature())
    }

    /**
     * Pads to 64 digits, so values with leading zero bytes keep their width.
     */
    private fun BigInteger.hex32() = toString(16).padStart(64, '0')
}
