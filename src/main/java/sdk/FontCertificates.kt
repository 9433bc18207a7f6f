package sdk

/** Signing certificates the downloadable-font provider must match. */
object FontCertificates {
    // Stand-in: the font provider here is the stand-in in stubs/, signed with these placeholder bytes.
    val signatures: List<List<ByteArray>> = listOf(listOf("font-provider-stand-in".toByteArray(Charsets.US_ASCII)))
}
