/*
 * Turns a section's stream into either a file path or its text. With file true, store copies the
 * stream to root/section_version and returns that path; otherwise it reads the whole stream as
 * text. Both branches close the stream and run on the IO dispatcher.
 */
package unified.vpn.sdk

import java.io.File
import java.io.InputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SectionStoreUseCase(
    private val root: File
) {
    /**
     * Save stream to file and return file's absolutePath
     */
    internal suspend fun saveToFile(
        section: String,
        version: String,
        stream: InputStream
    ): String = withContext(Dispatchers.IO) {
        // The same section and version reuse one file, overwritten on each save; for example,
        // section "a" with version "2" writes "a_2".
        val file = File(root, section + "_" + version)
        file.outputStream().use { ostream ->
            stream.use { istream ->
                istream.copyTo(ostream)
            }
        }
        return@withContext file.absolutePath
    }

    suspend fun store(
        section: String,
        version: String,
        file: Boolean,
        stream: InputStream
    ): String = withContext(Dispatchers.IO) {
        if (file) {
            saveToFile(section, version, stream)
        } else {
            stream.use { istream ->
                istream.bufferedReader().readText()
            }
        }
    }
}
