/*
 * Validates media files staged in the cache's app-share folder, works out their types from their
 * leading bytes, and hands them to the system share sheet. Both open and inspect pass each address
 * through checked, which accepts only file URIs directly inside that folder that are 1 byte to 64
 * MB. mime then reads up to 1024 bytes to pick a type. open turns the files into content URIs and
 * grants read access through both flags and ClipData. Both open and inspect refresh file
 * modification times, which cleanup compares against a 24-hour cutoff.
 */
package expo.modules.sdscalls

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileInputStream

object ApplicationShare {
    fun open(context: Context, uris: List<String>, text: String, title: String): Boolean {
        // Rejects more than 10 files, text over 4000 chars, or a share with no files and blank
        // text. Since && binds tighter than ||, an empty list with non-blank text is accepted.
        if (uris.size > 10 || text.length > 4_000 || uris.isEmpty() && text.isBlank()) {
            throw IllegalArgumentException("Add media or a message (up to 10 files)")
        }
        // Every address is validated before any intent is built, so one bad entry throws and
        // nothing is shared.
        val files = uris.map { checked(context, it) }
        // A total cap applies on top of the 64 MB per-file limit in checked. For example, two 60
        // MB files each pass but sum to 120 MB and are refused.
        if (files.sumOf { it.length() } > 100 * 1024 * 1024) {
            throw IllegalArgumentException("Share up to 100 MB at a time")
        }
        val mimes = files.map(::mime)
        // Touching each file resets its age so cleanup will not delete it within a day of sharing.
        // The URIs are collected in an ArrayList because putParcelableArrayListExtra requires that
        // type.
        val streams = ArrayList(files.map { file ->
            file.setLastModified(System.currentTimeMillis())
            FileProvider.getUriForFile(context, "${context.packageName}.app-update", file)
        })
        // With zero or one file this is ACTION_SEND, carrying text alone or a single EXTRA_STREAM.
        // Two or more files use ACTION_SEND_MULTIPLE with a list.
        val action = if (streams.size > 1) Intent.ACTION_SEND_MULTIPLE else Intent.ACTION_SEND
        // For a text-only share, combinedMime of the empty list yields text/plain. The subject is
        // cut to 160 characters.
        val intent = Intent(action).setType(combinedMime(mimes))
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_SUBJECT, title.take(160))
        if (streams.isNotEmpty()) {
            if (streams.size == 1) intent.putExtra(Intent.EXTRA_STREAM, streams[0] as Parcelable)
            else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams)
            // ClipData lists every URI so the read grant covers all of them, not only the first.
            // Its MIME list is deduplicated.
            val clip = ClipData("SDS media", mimes.distinct().toTypedArray(), ClipData.Item(streams[0]))
            streams.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            intent.clipData = clip
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The chooser repeats the grant flag and ClipData so access passes through to the chosen
        // app. NEW_TASK is needed to start an activity from a non-Activity context.
        val chooser = Intent.createChooser(intent, "Share with").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        chooser.clipData = intent.clipData
        context.startActivity(chooser)
        return true
    }
    fun inspect(context: Context, uri: String): Map<String, Any> {
        val source = checked(context, uri)
        val detected = mime(source)
        // The detected type picks the extension. Types outside this list, such as office documents
        // and text, keep the file's own extension, lowercased.
        val extension = when (detected) {
            "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/gif" -> "gif";
            "image/webp" -> "webp"; "image/heic" -> "heic"; "image/avif" -> "avif";
            "video/mp4" -> "mp4"; "video/webm" -> "webm"; "audio/mp4" -> "m4a";
            "audio/mpeg" -> "mp3"; "audio/wav" -> "wav"; "audio/ogg" -> "ogg";
            "application/pdf" -> "pdf"; else -> source.extension.lowercase()
        }
        // When the extension differs, the file is renamed in place; an existing target or a failed
        // rename throws instead of overwriting. For example, sds-1.jpeg detected as image/jpeg
        // becomes sds-1.jpg. The returned uri points to the new name.
        val named = if (source.extension.lowercase() == extension) source else File(source.parentFile, "${source.nameWithoutExtension}.$extension").also {
            if (it.exists() || !source.renameTo(it)) throw IllegalArgumentException("Could not prepare media filename")
        }
        named.setLastModified(System.currentTimeMillis())
        return mapOf("mime" to detected, "size" to named.length(), "name" to named.name,
            "uri" to Uri.fromFile(named).toString())
    }
    fun cleanup(context: Context) {
        // The cutoff is 24 hours before now, in milliseconds. If the folder is missing, listFiles
        // returns null and nothing happens.
        val cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000
        File(context.cacheDir, "app-share").listFiles()?.forEach {
            if (it.isFile && it.name.startsWith("sds-") && it.lastModified() < cutoff) it.delete()
        }
    }
    fun combinedMime(types: List<String>): String {
        if (types.isEmpty()) return "text/plain"
        if (types.distinct().size == 1) return types.first()
        val families = types.map { it.substringBefore('/') }
        return if (families.distinct().size == 1) "${types.first().substringBefore('/')}/*" else "*/*"
    }
    fun checked(context: Context, uri: String): File {
        // Only file: URIs are accepted; any other scheme throws.
        val parsed = Uri.parse(uri); if (parsed.scheme != "file") throw IllegalArgumentException("Invalid media address")
        // Canonicalizing resolves .. segments and symlinks, so the parent comparison uses the
        // file's real location.
        val file = File(parsed.path ?: "").canonicalFile
        val root = File(context.cacheDir, "app-share").canonicalFile
        // The file must sit directly in app-share rather than a subfolder, be a regular file, and
        // be 1 byte to 64 MB, so empty files are refused here.
        if (file.parentFile != root || !file.isFile || file.length() !in 1L..(64L * 1024 * 1024))
            throw IllegalArgumentException("Media is unavailable or too large (64 MB maximum)")
        return file
    }
    fun mime(file: File): String {
        val head = ByteArray(1024)
        // One read may return fewer than 1024 bytes, so count bounds every later check. An empty
        // file returns -1, which triggers the throw below.
        val count = FileInputStream(file).use { it.read(head) }
        if (count <= 0) throw IllegalStateException("Media file is empty")
        fun unsigned(index: Int) = head[index].toInt() and 255
        // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets in
        // the substring checks.
        val s = String(head, 0, count, Charsets.ISO_8859_1)
        // True when the first bytes read equal the given signature.
        fun has(vararg signature: Int) = count >= signature.size && signature.indices.all { unsigned(it) == signature[it] }
        // Order matters. The PDF marker is searched anywhere in the head, so it wins over every
        // signature below. For ftyp files, the brand at offset 8 chooses HEIC, AVIF or M4A, with
        // video as the default.
        return when {
            s.contains("%PDF-") -> "application/pdf"
            has(0xff, 0xd8, 0xff) -> "image/jpeg"
            has(0x89,0x50,0x4e,0x47,0x0d,0x0a,0x1a,0x0a) -> "image/png"
            s.startsWith("GIF87a") || s.startsWith("GIF89a") -> "image/gif"
            s.startsWith("RIFF") && s.length >= 12 && s.substring(8, 12) == "WEBP" -> "image/webp"
            s.length >= 12 && s.substring(4, 8) == "ftyp" -> when (s.substring(8, 12)) {
                "heic", "heix", "mif1" -> "image/heic"; "avif" -> "image/avif"
                "M4A ", "M4B " -> "audio/mp4"; else -> "video/mp4"
            }
            has(0x1a,0x45,0xdf,0xa3) -> "video/webm"
            s.startsWith("RIFF") && s.length >= 12 && s.substring(8, 12) == "WAVE" -> "audio/wav"
            s.startsWith("OggS") -> "audio/ogg"
            s.startsWith("ID3") || has(0xff, 0xfb) || has(0xff, 0xf3) || has(0xff, 0xf2) -> "audio/mpeg"
            // These container headers don't reveal the document kind here, so the file extension
            // decides, and unknown extensions throw.
            has(0x50,0x4b,0x03,0x04) -> when (file.extension.lowercase()) {
                "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
                "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
                "zip" -> "application/zip"
                else -> throw IllegalStateException("Unsupported document format")
            }
            has(0xd0,0xcf,0x11,0xe0,0xa1,0xb1,0x1a,0xe1) -> when (file.extension.lowercase()) {
                "doc" -> "application/msword"
                "xls" -> "application/vnd.ms-excel"
                "ppt" -> "application/vnd.ms-powerpoint"
                else -> throw IllegalStateException("Unsupported document format")
            }
            // Text needs a txt, csv or rtf extension, no zero bytes in the head, and a head that
            // does not begin with '<' after whitespace.
            file.extension.lowercase() in listOf("txt", "csv", "rtf") && head.take(count)
                .none { it == 0.toByte() } && !s.trimStart().startsWith("<") -> when {
                file.extension.lowercase() == "csv" -> "text/csv"
                s.startsWith("{\\rtf") -> "application/rtf"
                else -> "text/plain"
            }
            else -> throw IllegalStateException("This file is not a supported image, video or document")
        }
    }
}
