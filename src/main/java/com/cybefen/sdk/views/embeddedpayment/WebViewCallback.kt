/*
 * Runs onFinished after every page load the WebView finishes.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewCallback(private val onFinished: () -> Unit) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) = onFinished()
}
