/*
 * Gateway address and key, read at each use by the page and by every request.
 */
package com.cybefen.sdk

/** The payment gateway's address and key, set before load and pay. */
object MFSettings {
    var baseUrl = ""
    var apiKey = ""
}
