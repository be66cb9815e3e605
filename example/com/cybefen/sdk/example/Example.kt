/*
 * An activity shows the embedded card view for session SESSION-1. Its checkout submits the card
 * and, once that answers, pays 25.0 KWD, then finishes when the result arrives. The test runs no
 * page script. It points MFSettings at a local GatewayStub and plays the page through the view's
 * Android bridge, and that bridge's validateSubmit answer is what releases the submit callback.
 */
package com.cybefen.sdk.example

import android.app.Activity
import android.os.*
import android.webkit.WebView
import com.cybefen.sdk.*
import com.cybefen.sdk.entity.MFCardViewStyle
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.stubs.GatewayStub
import com.cybefen.sdk.views.embeddedpayment.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

class PaymentActivity : Activity() {
    private val cardView by lazy { MFPaymentCardView(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(cardView)
        cardView.cardStyle = MFCardViewStyle(backgroundColor = "#F5F5F5")
        cardView.load(MFInitiateSessionResponse("SESSION-1", "KWT"), { println("BIN: $it") }, { println("height: $it") })
    }

    fun checkout() = cardView.submit("KWD") { submitted ->
        println("submitted: $submitted")
        cardView.pay(this, MFExecutePaymentRequest(25.0), "en", "KWD", { println("invoice created: $it") }) { id, result ->
            println("invoice $id: $result")
            finish()
        }
    }
}

/** Runs the payment screen at the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = GatewayStub("demo-key").use {
        MFSettings.baseUrl = it.url
        MFSettings.apiKey = "demo-key"
        val activity = Robolectric.buildActivity(PaymentActivity::class.java).setup().get()
        // The card view registers its bridge on the WebView under the name Android, which is the
        // name the page script calls.
        val page = shadowOf(activity.findViewById<WebView>(R.id.webViewCardView)).getJavascriptInterface("Android") as JavascriptInterface
        page.cardBinChanged("512345")
        page.cardHeightChanged(190f)
        activity.checkout()
        page.validateSubmit("""{"sessionId":"SESSION-1"}""", null)
        // The gateway is called on a worker thread, so the loop idles the main looper every 10 ms
        // until finish has run.
        while (!activity.isFinishing) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(10) }
    }
}
