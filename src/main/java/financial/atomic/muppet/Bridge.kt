/*
 * Wires a page to one shared Store and Bridge. It registers the muppet, browser and page handlers
 * on that bridge. Then, on the main dispatcher, it exposes to the page's scripts an object holding
 * the bridge, under the name in Constants.BRIDGE_NAME.
 */
package financial.atomic.muppet

import financial.atomic.muppet.bridge.Bridge
import financial.atomic.muppet.bridge.Store
import financial.atomic.muppet.inter.Browser
import financial.atomic.muppet.inter.Muppet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun <T> inject(
    muppet: Muppet<T>,
    page: financial.atomic.muppet.inter.Page<out T>,
    factory: Browser.Factory<T>
) {
    // The cast throws ClassCastException unless the page is this package's Page type.
    val muppetPage = page as Page
    val store = Store()
    val bridge = Bridge(page, store)

    financial.atomic.muppet.bridge.Muppet.register(muppet, bridge, factory)
    financial.atomic.muppet.bridge.Browser.register(bridge)
    financial.atomic.muppet.bridge.Page.register(bridge)

    CoroutineScope(Dispatchers.Main).launch {
        // Expose an object bound to the bridge to the page's scripts
        muppetPage.exposeObject(Constants.BRIDGE_NAME.value, object {
            val target = bridge
        })
    }
}
