package com.norrolor.item

/**
 * The app details shown on the About screen; every field keeps the server's string value.
 */
class ItemAbout {
    var appName: String? = null
    var appLogo: String? = null
    var appVersion: String? = null
    var appAuthor: String? = null
    var appEmail: String? = null
    var appWebsite: String? = null
    var appContact: String? = null
    var appDescription: String? = null
}
