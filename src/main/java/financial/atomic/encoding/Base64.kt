/*
 * Base64 helpers over android.util.Base64. Encoding defaults to NO_WRAP so the output has no line
 * breaks, and the String variants convert through UTF-8 bytes in both directions.
 */
package financial.atomic.encoding

import android.util.Base64

internal fun ByteArray.b64Encode(flags: Int = Base64.NO_WRAP): String {
    return Base64.encode(this, flags).decodeToString()
}

internal fun ByteArray.b64Decode(flags: Int = Base64.DEFAULT): ByteArray {
    return Base64.decode(this, flags)
}

internal fun String.b64Encode(flags: Int = Base64.NO_WRAP): String {
    return this.toByteArray(Charsets.UTF_8).b64Encode(flags)
}

internal fun String.b64Decode(flags: Int = Base64.DEFAULT): String {
    return this.toByteArray(Charsets.UTF_8).b64Decode(flags).decodeToString()
}
