// Stand-ins for the widget SDK's hidden-string calls. They decode nothing: each returns the string
// it is given, and seed() returns 1 (callers divide by it). No plain text is put in their place.
package com.pridalia.dps.mobile.sdk

object StringDecoder {
    @JvmStatic fun a(key: Int, value: String): String = value
    @JvmStatic fun decode(key: Int, value: String): String = value
    @JvmStatic fun decode(value: String, key: Int): String = value
    @JvmStatic fun seed(): Int = 1
}

object StringUnscrambler {
    @JvmStatic fun a(value: String, key: Int): String = value
    @JvmStatic fun decode(key: Int, value: String): String = value
    @JvmStatic fun decode(value: String, key: Int): String = value
    @JvmStatic fun unscramble(value: String, key: Int): String = value
    @JvmStatic fun seed(): Int = 1
}

object TextDecoder {
    @JvmStatic fun decode(key: Int, value: String): String = value
}

@Suppress("ClassName")
object d1 {
    @JvmStatic fun a(key: Int, value: String): String = value
}

@Suppress("ClassName")
object w6 {
    @JvmStatic fun a(value: String, key: Int): String = value
}
