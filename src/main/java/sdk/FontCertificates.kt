// Placeholder certificate: the real font provider's signing certificates can't be had here, so these bytes
// are the ones the font-provider stand-in in stubs/ is signed with.
package sdk

/** Signing certificates the downloadable-font provider must match. */
object FontCertificates {
    /**
     * One certificate set with one entry, the US-ASCII bytes of the literal, built on first use of
     * the object.
     */
    val signatures: List<List<ByteArray>> = listOf(listOf("font-provider-stand-in".toByteArray(Charsets.US_ASCII)))
}
