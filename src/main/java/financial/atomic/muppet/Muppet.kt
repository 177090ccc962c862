package financial.atomic.muppet

import android.webkit.WebView

/**
 * The muppet of WebView browsers: a launched browser is kept until it closes.
 */
class Muppet : financial.atomic.muppet.impl.Muppet<WebView>() {
    override fun launch(
        factory: financial.atomic.muppet.inter.Browser.Factory<WebView>
    ): financial.atomic.muppet.inter.Browser<WebView> {
        return factory.create(this).also { addBrowser(it) }
    }
}
