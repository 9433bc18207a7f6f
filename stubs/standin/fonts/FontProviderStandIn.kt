// Stand-in for the downloadable-fonts provider (authority "com.google.android.gms.fonts"), used because no such
// provider exists on the JVM that hosts the SDK here: it answers androidx FontsContractCompat's request
// "name=<Font>" with a copy of the font of that name that this machine has (e.g. "DejaVu Sans Bold" is
// /usr/share/fonts/**/DejaVuSans-Bold.ttf), saved under the requested name; other names are not found.
package standin.fonts

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.Shadows
import sdk.FontCertificates
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Protocol (what FontsContractCompat asks): query(content://AUTHORITY, columns, "query = ?", [query]) gives one
 * row per font with a `file_id`; the font is then read through openFile(content://AUTHORITY/file/<file_id>, "r").
 */
class FontProviderStandIn : ContentProvider() {
    private val files = ConcurrentHashMap<Long, File>()
    private val nextId = AtomicLong(1)

    override fun onCreate(): Boolean = true

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?
    ): Cursor {
        val cursor = MatrixCursor(COLUMNS)
        // Only the name key is read; the weight, italic and besteffort keys of a Google Fonts
        // query are ignored here, whereas the real provider honours them.
        val name = selectionArgs?.firstOrNull()?.split('&')
            ?.firstOrNull { it.trim().startsWith("name=") }?.substringAfter("name=")?.trim()
        if (name.isNullOrEmpty()) return cursor.apply { addRow(row(0, 0, RESULT_MALFORMED_QUERY)) }
        val source = File(FONT_DIR).walk().firstOrNull { it.extension == "ttf" && key(it.nameWithoutExtension) == key(name) }
            ?: return cursor.apply { addRow(row(0, 0, RESULT_FONT_NOT_FOUND)) }
        val copy = File(File(context!!.cacheDir, "standin-fonts"), name.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".ttf")
        copy.parentFile!!.mkdirs()
        source.copyTo(copy, overwrite = true)
        val id = nextId.getAndIncrement()
        files[id] = copy
        // Weight is 700 only when the requested name contains "bold", else 400, and italic is
        // always 0; the real provider reports the served font's own weight and style.
        cursor.addRow(row(id, if (name.contains("bold", ignoreCase = true)) 700 else 400, RESULT_OK))
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val segments = uri.pathSegments
        val file = if (segments.size == 2 && segments[0] == "file") files[segments[1].toLongOrNull()] else null
        file ?: throw FileNotFoundException("no font file for $uri")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "font/ttf"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    /** Font names compare without case, spaces and dashes: "DejaVu Sans Bold" is DejaVuSans-Bold. */
    private fun key(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    private fun row(id: Long, weight: Int, resultCode: Int): Array<Any?> = arrayOf(id, id, 0, null, weight, 0, resultCode)

    companion object {
        const val AUTHORITY = "com.google.android.gms.fonts"
        const val PACKAGE = "com.google.android.gms"
        private const val FONT_DIR = "/usr/share/fonts"
        private const val RESULT_OK = 0
        private const val RESULT_FONT_NOT_FOUND = 1
        private const val RESULT_MALFORMED_QUERY = 3
        private val COLUMNS = arrayOf(
            "_id", "file_id", "font_ttc_index", "font_variation_settings", "font_weight", "font_italic", "result_code"
        )

        /**
         * Makes the provider reachable the way FontsContractCompat checks it (Robolectric only): installs the
         * package [PACKAGE], signed with the certificate set FontCertificates.signatures[0], that owns a provider
         * for [AUTHORITY] (PackageManager.resolveContentProvider), and attaches a new instance to the ContentResolver.
         */
        @JvmStatic
        fun install(context: Context): FontProviderStandIn {
            val app = ApplicationInfo().apply { packageName = PACKAGE }
            val info = ProviderInfo().apply {
                authority = AUTHORITY
                packageName = PACKAGE
                name = FontProviderStandIn::class.java.name
                exported = true
                applicationInfo = app
            }
            val pkg = PackageInfo().apply {
                packageName = PACKAGE
                applicationInfo = app
                @Suppress("DEPRECATION")
                signatures = FontCertificates.signatures[0].map { Signature(it) }.toTypedArray()
                providers = arrayOf(info)
            }
            Shadows.shadowOf(context.packageManager).installPackage(pkg)
            return Robolectric.buildContentProvider(FontProviderStandIn::class.java).create(info).get()
        }
    }
}
