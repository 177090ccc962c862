package com.pridalia.dps.mobile.sdk.bridge.model

/**
 * What the bridge fragment is configured with; [Zelle] is the configuration the host app builds.
 */
interface BridgeConfig {
    var appName: String
    var url: String
    var icon: String
    var text: String
    var textColor: String
    var bgColor: String
    var loaderColor: String
    var preCacheContacts: Boolean
    var appData: Map<String, Map<String, String>>
}
