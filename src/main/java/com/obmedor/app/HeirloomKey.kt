/*
 * Turns typed licence text into a License. Whitespace is stripped, the text is split at the dot,
 * both halves are decoded, and the signature is checked against the embedded public key. Any
 * failure gives ok false with a message for the user, and success gives the payload decoded as
 * UTF-8.
 */
package com.obmedor.app

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Licence keys, checked on the device: a key is `payload.signature`, both base64url, where the
 * signature is SHA256withECDSA over the payload bytes by the issuer's private key. Only the
 * issuer's public key is held here.
 */
object HeirloomKey {
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE6pbZUXhLa75twSbubEyAQjVPxM5HKzETyPUyrYvAdchryYrTEQvs+164a7HGZJvX6cagzPBO3pC1jYsMsnehKg=="

    /** The result of reading a key: [key] is the normalised text, [holder] the signed payload. */
    data class License(val ok: Boolean, val key: String, val holder: String = "", val reason: String = "")

    /** Whole days since 1970-01-01 (UTC). */
    fun todayDays(): Int = (System.currentTimeMillis() / 86_400_000L).toInt()

    fun read(text: String): License {
        /**
         * Removing all whitespace lets a key pasted across lines or with spaces still parse.
         */
        val key = text.filterNot { it.isWhitespace() }
        if (key.isEmpty()) return License(false, key, reason = "Enter a licence key.")
        val parts = key.split('.')
        val decoded = if (parts.size == 2) parts.map {
            runCatching { Base64.getUrlDecoder().decode(it) }.getOrNull()
        } else emptyList()
        /**
         * A key without exactly one dot, a half that is not base64url, and an empty half are all
         * rejected here before any signature check.
         */
        if (decoded.size != 2 || decoded.any { it == null || it.isEmpty() })
            return License(false, key, reason = "That is not a licence key. Check it and type it again.")
        val (payload, signature) = decoded.map { it!! }
        /**
         * Any exception while building the public key or verifying, such as a malformed signature
         * encoding, counts as not verified.
         */
        val verified = runCatching {
            val pub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(pub)
                update(payload)
                verify(signature)
            }
        }.getOrDefault(false)
        return if (verified) License(true, key, String(payload, Charsets.UTF_8))
        else License(false, key, reason = "That key is not valid.")
    }
}
