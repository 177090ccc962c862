/*
 * Exposes one object to a WebView's JavaScript and forwards each page call to a per-feature
 * controller. Every controller is built once, when the handler is constructed, from the same
 * fragment. Device, permission, contacts, location, QR and photo controllers also get evaluateJs,
 * so they can send results back into the page. The handler keeps no state of its own; each call
 * goes straight through to its controller.
 */
package com.pridalia.dps.mobile.sdk

import android.app.Activity
import android.webkit.JavascriptInterface

import com.pridalia.dps.mobile.sdk.bridge.controller.BridgeFragment

class BridgeHandler(val activity: Activity?, val fragment: BridgeFragment, val evaluateJs: (String) -> Unit):
    NativeDeviceBridge,
    PermissionJsBridge,
    ContactsBridge,
    LocationBridge,
    QrCodeBridge,
    PhotoBridge,
    ShareBridge,
    PopupDismisser,
    SessionBridge {

    /**
     * The controllers are created in declaration order during construction, so the fragment must
     * already be usable when the handler is built.
     */
    private val deviceController = DeviceStatusBridge(fragment, evaluateJs)
    private val permissionController = PermissionBridge(fragment, evaluateJs)
    private val contactsController = ContactsJsBridge(fragment, evaluateJs)
    private val locationController = LocationJsInterface(fragment, evaluateJs)
    private val qrCodeController = WebScannerBridge(fragment, evaluateJs)
    private val photoController = JsPhotoBridge(fragment, evaluateJs)
    /**
     * Share, popup and session controllers get only the fragment, so they have no evaluateJs to
     * answer the page with.
     */
    private val shareController = JsShareBridge(fragment)
    private val popupController = FragmentPopupDismisser(fragment)
    private val sessionController = FragmentTagHandler(fragment)

    @JavascriptInterface
    override fun checkNetworkStatus(){deviceController.checkNetworkStatus()}

    @JavascriptInterface
    override fun getDeviceInfo() {deviceController.getDeviceInfo()}

    @JavascriptInterface
    override fun checkPermissions() {permissionController.checkPermissions()}

    @JavascriptInterface
    override fun getContacts() {contactsController.getContacts()}

    @JavascriptInterface
    override fun getOneContact() {contactsController.getOneContact()}

    @JavascriptInterface
    override fun getLocation() {locationController.getLocation()}

    @JavascriptInterface
    override fun scanQRCode() {qrCodeController.scanQRCode()}

    @JavascriptInterface
    override fun selectQRCodeFromPhotos(){qrCodeController.selectQRCodeFromPhotos()}

    /**
     * The size limits pass through unchanged, and photoController decides how they are applied.
     */
    @JavascriptInterface
    override fun selectFromPhotos(maxWidth: Int, maxHeight: Int) {photoController.selectFromPhotos(maxWidth, maxHeight)}

    @JavascriptInterface
    override fun shareText(text: String, url: String?){shareController.shareText(text, url)}

    @JavascriptInterface
    override fun sharePhoto(base64Image: String, text: String?, url: String?) {
        shareController.sharePhoto(base64Image, text, url)
    }

    @JavascriptInterface
    override fun takePhoto(maxWidth: Int, maxHeight: Int) {photoController.takePhoto(maxWidth, maxHeight)}

    @JavascriptInterface
    override fun printPhoto(base64Image: String, text: String?, url: String?) {
        shareController.printPhoto(base64Image, text, url)
    }

    @JavascriptInterface
    override fun dismissPopup() {popupController.dismissPopup()}

    /**
     * Both fetchTag overloads share a name and differ only in argument count, and each one
     * forwards to the matching sessionController overload.
     */
    @JavascriptInterface
    override fun fetchTag(name: String, url: String) {sessionController.fetchTag(name, url)}

    @JavascriptInterface
    override fun fetchTag(name: String) {sessionController.fetchTag(name)}

    @JavascriptInterface
    override fun sessionTimeout() {sessionController.sessionTimeout()}

    /**
     * This is the one-argument form of sessionTimeout, and it passes the name through to
     * sessionController.
     */
    @JavascriptInterface
    override fun sessionTimeout(name: String) {sessionController.sessionTimeout(name)}

}
