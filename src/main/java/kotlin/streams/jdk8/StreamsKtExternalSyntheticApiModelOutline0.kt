/*
 * Static forwarding helpers, each making one call: a cache lookup by class, Path-to-File
 * conversion, and wrapping an IOException as an UncheckedIOException, optionally with a message.
 */
package kotlin.streams.jdk8

import java.io.File
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Path
import kotlinx.coroutines.internal.`ClassValueCtorCache$cache$1`

object StreamsKtExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun getCached(o: `ClassValueCtorCache$cache$1`, c: Class<*>): Any? = o.get(c)
    @JvmStatic
    fun toFile(path: Path): File = path.toFile()
    @JvmStatic
    fun wrapIOException(e: IOException): UncheckedIOException = UncheckedIOException(e)
    @JvmStatic
    fun wrapIOExceptionWithMessage(s: String, e: IOException): UncheckedIOException = UncheckedIOException(s, e)
    @JvmStatic
    fun noOp(): Unit {}
}
