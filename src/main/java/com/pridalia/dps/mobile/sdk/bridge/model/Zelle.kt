/*
 * Builds a bridge configuration entirely inside its init block. It records a timestamp on
 * SessionState and copies the application name. It takes the loader and background colors from
 * loaderData when the looked-up key is present and isValid accepts the value, and otherwise uses
 * decoded default strings. It then assembles url from baseURL, decoded separators, institutionId,
 * product, ssoKey, an optional fi_callback flag and any extra parameters. Each key, default and
 * separator comes from a StringDecoder or StringUnscrambler call, where a seed test picks which
 * string is passed in.
 */
package com.pridalia.dps.mobile.sdk.bridge.model

import com.pridalia.dps.mobile.sdk.SessionState
import com.pridalia.dps.mobile.sdk.StringDecoder
import com.pridalia.dps.mobile.sdk.StringUnscrambler
import java.util.regex.Pattern

/**
 * The constructor parameters are plain values read only by init. applicationName defaults to an
 * empty string, but an explicit null makes the !! in init throw NullPointerException.
 */
class Zelle constructor (
    applicationName: String? = "",
    baseURL: String,
    institutionId: String,
    product: String,
    ssoKey: String,
    fi_callback: Boolean = false,
    loaderData: Map<String, String>? = null,
    appData: Map<String, Map<String, String>>? = null,
    parameters: Map<String, String>? = null

):BridgeConfig{
    override var appName: String = ""
    /**
     * This starts empty and is rebuilt in init from baseURL, so it never keeps the empty initial
     * value after construction.
     */
    override var url: String = ""
    override var icon: String = ""

    override var text: String = ""

    override var textColor: String = ""
        set(value) {
            try {
                field = value
            } catch (e: Exception) {
            }
        }

    override var bgColor: String = ""

    override var loaderColor: String = ""

    override var preCacheContacts: Boolean = false
        set(value) {
            try {
                field = value
            } catch (e: Exception) {

            }
        }

    override var appData: Map<String, Map<String,String>> = HashMap()

    /**
     * The steps run in order, each appending to url. Example: with baseURL B, institutionId I,
     * product P and ssoKey K, url becomes B+s1+I+s2+P+s3+K, where s1 to s3 are decoded separators.
     * If fi_callback is true, a fourth separator and the text true follow. Parameters {a=1, b=2}
     * then add a1b2, since each key is joined to its value with nothing between entries.
     */
    init {

        // Record the current timestamp in the accessor
        SessionState.accessor.setTimeout(System.currentTimeMillis())

        // Initialize the app name with the provided applicationName
        this.appName = applicationName!!

        // Validate and initialize loaderColor and bgColor from loaderData
        // Check if loaderData contains a color string and validate it before use
        if (loaderData != null) {
            // When the decoded key is present, its value goes through isValid. A value that fails
            // the check, or a missing key, falls back to a decoded default color.
            this.loaderColor =
                if (loaderData.containsKey(StringDecoder.seed().let { seed ->
                        StringDecoder.decode(if (seed * 3 % seed == 0) "" else StringDecoder.decode("", 108), 81)
                    })
                ) {
                    // If this lookup returns null, isValid throws NullPointerException instead of
                    // falling back to the default.
                    val color = loaderData.get(StringDecoder.seed().let { seed ->
                        StringDecoder.decode(if (seed * 3 % seed == 0) "" else StringUnscrambler.decode(117, ""), 183)
                    })
                    // color is non-null here because isValid already matched it, so toString
                    // simply yields the same text.
                    if (isValid(color)) color.toString()
                    else StringDecoder.seed().let { seed ->
                        StringDecoder.decode(if (seed * 2 % seed != 0) StringDecoder.decode("", 119) else "", 3)
                    }
                } else StringDecoder.seed().let { seed ->
                    StringDecoder.decode(if (seed * 4 % seed == 0) "" else StringDecoder.decode("", 31), 6)
                }

            // Similar color validation logic for background color
            this.bgColor =
                if (loaderData.containsKey(StringDecoder.seed().let { seed ->
                        StringDecoder.decode(if (seed * 4 % seed != 0) StringUnscrambler.decode(24, "") else "", 39)
                    })
                ) {
                    // The background color uses the same steps as the loader color: check the key,
                    // validate the value, otherwise use a decoded default.
                    val color = loaderData.get(StringDecoder.seed().let { seed ->
                        StringDecoder.decode(if (seed * 2 % seed != 0) StringDecoder.decode("", 82) else "", 935)
                    })
                    if (isValid(color)) color.toString()
                    else StringDecoder.seed().let { seed ->
                        StringDecoder.decode(if (seed * 3 % seed == 0) "" else StringDecoder.decode("", 67), 49)
                    }
                } else StringDecoder.seed().let { seed ->
                    StringDecoder.decode(if (seed * 4 % seed != 0) StringDecoder.decode("", 124) else "", 51)
                }
        } else {
            // Without loaderData, both colors come straight from decoded defaults and isValid is
            // never called.
            this.loaderColor = StringDecoder.seed().let { seed ->
                StringDecoder.decode(if (seed * 5 % seed == 0) "" else StringDecoder.decode("", 113), 4)
            }
            this.bgColor = StringDecoder.seed().let { seed ->
                StringDecoder.decode(if (seed * 4 % seed == 0) "" else StringUnscrambler.decode(1, ""), 4)
            }
        }

        // Initialize appData with provided appData or empty HashMap if null/empty
        this.appData =
            if (!appData.isNullOrEmpty()) appData
            else HashMap<String, Map<String, String>>()

        // Initialize Base URL with provided baseURl
        this.url = baseURL

        // Append institutionId and product to construct the full URL
        this.url = "${this.url}${StringDecoder.seed().let { seed ->
            StringDecoder.decode(if (seed * 5 % seed != 0) StringUnscrambler.decode(121, "") else "", 1485)
        }}${institutionId}${StringDecoder.seed().let { seed ->
            StringDecoder.decode(if (seed * 4 % seed != 0) StringUnscrambler.decode(116, "") else "", 9)
        }}${product}"

        // Append ssoKey to the URL
        this.url = "${this.url}${StringDecoder.seed().let { seed ->
            StringDecoder.decode(if (seed * 4 % seed == 0) "" else StringUnscrambler.decode(104, ""), 10)
        }}${ssoKey}"

        // Append fi_callback if its not false
        if (fi_callback) this.url = "${this.url}${StringDecoder.seed().let { seed ->
            StringDecoder.decode(if (seed * 5 % seed != 0) StringDecoder.decode("", 78) else "", 183)
        }}${fi_callback}"

        // Append additional key-value parameters to the URL
        if (parameters != null) this.url = this.url + parameters.map { it.key+""+it.value }.joinToString("", "")
    }

    /**
     * A null colorCode leaves matcher null, so the !! throws NullPointerException instead of
     * returning false.
     */
    private fun isValid(colorCode: String?): Boolean {
        // The pattern text is decoded and compiled again on every call, with nothing cached
        // between calls.
        val regex = StringUnscrambler.seed().let { seed ->
            StringUnscrambler.decode(190, if (seed * 4 % seed == 0) "" else StringUnscrambler.decode(34, ""))
        }
        val pattern: Pattern = Pattern.compile(regex)
        val matcher = if (colorCode != null) pattern.matcher(colorCode) else null
        // matches requires the whole color string to fit the pattern, not just a prefix or
        // substring.
        return matcher!!.matches()
    }

}
