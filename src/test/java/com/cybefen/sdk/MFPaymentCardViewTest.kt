/*
 * Robolectric tests of MFPaymentCardView against a local GatewayStub, with ShadowContactlessCard
 * answering as the card. No page script runs, so the tests play the page by calling the registered
 * JavascriptInterface. They read what the view asked of the page from the last javascript: URL.
 * JUnit builds a fresh instance per test, so every test starts with its own gateway, activity and
 * loaded view.
 */
package com.cybefen.sdk

import android.app.Activity
import android.content.pm.PackageManager.FEATURE_NFC
import android.nfc.*
import android.nfc.tech.TagTechnology.ISO_DEP
import android.os.*
import android.util.Base64
import android.view.*
import android.webkit.WebView
import com.cybefen.sdk.entity.*
import com.cybefen.sdk.entity.executepayment.*
import com.cybefen.sdk.entity.initiatesession.*
import com.cybefen.sdk.entity.paymentstatus.*
import com.cybefen.sdk.enums.ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR as PRESET
import com.cybefen.sdk.stubs.*
import com.cybefen.sdk.views.MFResult
import com.cybefen.sdk.views.MFResult.*
import com.cybefen.sdk.views.embeddedpayment.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowContactlessCard::class])
class MFPaymentCardViewTest {
    /**
     * MFSettings must point at the gateway before the view loads, which the field order
     * guarantees; stop closes the gateway after each test.
     */
    private val gateway = GatewayStub("key").also { MFSettings.baseUrl = it.url; MFSettings.apiKey = "key" }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())
    private val view = MFPaymentCardView(activity)
    private val web get() = view.findViewById<WebView>(R.id.webViewCardView)
    private val page get() = shadowOf(web).getJavascriptInterface("Android") as JavascriptInterface
    private var reports = ""
    private var paid: Pair<String, MFResult<*>>? = null

    init {
        activity.setContentView(view)
        view.cardStyle = MFCardViewStyle(backgroundColor = "#123456")
        // Both reports append to one string, and the final true asks for card reading in the
        // config.
        view.load(MFInitiateSessionResponse("S1", "KWT"), { reports += it }, { reports += it }, true)
    }

    @After
    fun stop() = gateway.close()

    private fun finish() = shadowOf(web).webViewClient.onPageFinished(web, "")
    private fun shown(id: Int) = view.findViewById<View>(id).isShown
    /**
     * Idling first lets posted work run before the last javascript: URL is read.
     */
    private fun script(): String? = looper.idle().let { shadowOf(web).lastLoadedUrl }
    private fun pay(request: MFExecutePaymentRequest, created: (String) -> Unit = {}) =
        view.pay(activity, request, "en", "KWD", created) { id, result -> paid = id to result }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so that callbacks
     * posted from worker threads can run.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(500) { looper.idle(); value()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("no answer")
    }

    @Test
    fun loadShowsTheCardFormAndPassesItsReports() {
        // The view loads its HTML as base64 data.
        val html = String(Base64.decode(shadowOf(web).lastLoadData.data, 0))
        for (part in listOf(""""sessionId":"S1"""", """"countryCode":"KWT"""", "#123456", """"showCardReading":true"""))
            assertTrue(part, part in html)
        assertFalse(web.isShown)
        finish()
        assertTrue(web.isShown)
        page.cardBinChanged("411111")
        page.cardHeightChanged(180f)
        looper.idle()
        // The BIN comes first, then the height: 411111 followed by 180.0.
        assertEquals("411111180.0", reports)
        assertEquals(1, view.childCount)
    }

    @Test
    fun doubleTapIsConsumedAndOtherTouchesPass() {
        // Action i % 2 alternates down and up, giving a tap at 0-50, another at 150-200 and one at
        // 2000-2050. Only the tap 100 ms after the first is consumed; the touches 1800 ms later
        // pass.
        val taps = listOf(0L, 50, 150, 200, 2000, 2050).mapIndexed { i, time ->
            shadowOf(web).onTouchListener.onTouch(web, MotionEvent.obtain(0, time, i % 2, 5f, 5f, 0))
        }
        assertEquals(listOf(false, false, true, true, false, false), taps)
    }

    @Test
    fun submittedSessionIsPaidAtTheGateway() {
        var submitted: MFResult<*>? = null
        view.submit("KWD") { submitted = it }
        assertEquals("javascript:validateSubmit('KWD')", script())
        page.validateSubmit("""{"sessionId":"S2"}""", null)
        assertEquals(Success(MFSubmitCardViewResponse("S2")), await { submitted })
        val request = MFExecutePaymentRequest(10.5)
        var created = ""
        pay(request) { created = it }
        // The gateway echoes the request's 10.5 with status Pending, and pay reuses S2 without
        // asking the page again.
        val (id, status) = await { paid }
        assertEquals(listOf("S2", id, Success(MFGetPaymentStatusResponse(id, "Pending", 10.5))),
            listOf(request.sessionId, created, status))
    }

    @Test
    fun payWithoutSubmittedSessionPaysWhatThePageSubmits() {
        pay(MFExecutePaymentRequest(1.0, paymentMethodId = 2))
        // The preset paymentMethodId is refused before anything else, so paid is already set
        // without awaiting.
        assertEquals("" to Fail(MFError(PRESET.statusCode, PRESET.errorMessage)), paid)
        val request = MFExecutePaymentRequest(5.0)
        paid = null
        pay(request)
        assertEquals("javascript:submit('KWD')", script())
        page.submit("""{"sessionId":"S3"}""", null)
        assertTrue(await { paid }.second is Success)
        assertEquals("S3", request.sessionId)
        // MFSettings is read per request, so the next payment reaches the gateway with the wrong
        // key and gets 401.
        MFSettings.apiKey = "wrong"
        paid = null
        pay(request)
        page.submit("""{"sessionId":"S4"}""", null)
        assertEquals(Fail(MFError(401, "Invalid API key")), await { paid }.second)
    }

    @Test
    fun validateAnswersTheSessionId() {
        var validated: MFResult<String>? = null
        view.validate("KWD") { validated = it }
        assertEquals("javascript:validate('KWD')", script())
        page.validate("""{"sessionId":"S5"}""", null)
        assertEquals(Success("S5"), await { validated })
    }

    @Test
    fun cardHeldToThePhoneFillsTheForm() {
        // Before setEnabled(true) the adapter counts as disabled: the flag shows after the page
        // loads and is hidden once queued tasks run.
        shadowOf(activity.packageManager).setSystemFeature(FEATURE_NFC, true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        view.enableCardNFC(activity)
        finish()
        assertTrue(shown(R.id.icNFCFlag))
        looper.idle()
        assertFalse(shown(R.id.icNFCFlag))
        adapter.setEnabled(true)
        view.enableCardNFC(activity)
        val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(ISO_DEP), arrayOf(Bundle()), 0L)
        // With no card every command fails, so the read ends in an error and no fill script is
        // loaded.
        ShadowContactlessCard.card = null
        adapter.dispatchTagDiscovered(tag)
        assertNull(script())
        ShadowContactlessCard.card = ShadowContactlessCard.Card("4111111111111111", "08", "29")
        adapter.dispatchTagDiscovered(tag)
        // The first task shows the progress; idling the rest fills the form and hides the progress
        // again.
        looper.runOneTask()
        assertTrue(shown(R.id.icNFCScanningProgress))
        assertEquals("javascript:fill('4111111111111111', '08', '29')", script())
        assertFalse(shown(R.id.icNFCScanningProgress))
        view.disableCardNFC()
        assertFalse(adapter.isInReaderMode)
    }
}
