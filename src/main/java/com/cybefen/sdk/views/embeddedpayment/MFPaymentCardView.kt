/*
 * Hosts an embedded card-entry web page inside a LinearLayout and links it to native payment
 * calls, NFC card reading and touch filtering. load builds a PaymentCardViewConfig from the
 * session response and the current cardStyle, turns it into HTML and loads it into the WebView
 * with a JavascriptInterface registered under "Android". That interface object then holds the
 * callbacks and request data that pay, submit and validate hand to it, while those methods drive
 * the page by posting javascript: URLs whose string arguments pass through jsLiteral. load must
 * run first: before it webAppInterface is null, so every call on it is skipped.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Base64
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.cybefen.sdk.R
import com.cybefen.sdk.databinding.ViewPaymentCardBinding
import com.cybefen.sdk.entity.MFCardViewStyle
import com.cybefen.sdk.entity.MFError
import com.cybefen.sdk.entity.MFSubmitCardViewResponse
import com.cybefen.sdk.entity.PaymentCardViewConfig
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.initiatesession.MFInitiateSessionResponse
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.enums.ErrorsEnum
import com.cybefen.sdk.utils.nfc.MFNfcCardReader
import com.cybefen.sdk.views.MFResult

/**
 * Serves as its own gesture listener, touch listener and NFC reader listener, so one object
 * decides which touches reach the WebView and how NFC results reach the page.
 */
class MFPaymentCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle), GestureDetector.OnGestureListener,
    View.OnTouchListener, GestureDetector.OnDoubleTapListener,
    MFNfcCardReader.CardReaderListener {

    /**
     * Created only by enableCardNFC; whether it exists also decides if the NFC icon animation runs
     * once the page has loaded.
     */
    private var nfcCardReader: MFNfcCardReader? = null
    /**
     * Copied from load and sent to the page as showCardReading; showNFCIcon checks it before
     * making the icon visible.
     */
    private var showNFCReadCardIcon = false

    private lateinit var binding: ViewPaymentCardBinding
    private lateinit var gd: GestureDetector
    /**
     * Set by the double-tap callbacks and cleared by the others; onTouch returns it, so events
     * that belong to a double tap are consumed before the WebView sees them.
     */
    private var doubleTap = false
    /**
     * Read only when load builds the config, so changes made after load do not affect the page
     * already shown.
     */
    var cardStyle: MFCardViewStyle = MFCardViewStyle()
    /**
     * Replaced with a new instance on every load, so callbacks set on an earlier instance are
     * dropped.
     */
    private var webAppInterface: JavascriptInterface? = null

    init {
        val layoutInflater = LayoutInflater.from(context)
        binding = ViewPaymentCardBinding.inflate(layoutInflater, this, true)
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_payment_card, this, false)
        gd = GestureDetector(context, this)
    }

    /**
     * Adds no UI handling of its own; it only forwards to the listener's default behaviour.
     */
    override fun onCardReadError(cardError: String) {
        super.onCardReadError(cardError)
    }

    /**
     * @param onCardBinChanged - called when the card bin changes.
     * @param onCardHeightChanged - return webView card height (in case customize the height of it).
     * @param showNFCReadCardIcon - to show/hidden the NFC read card icon in the input card number of embedding.
     */
    fun load(
        mMFInitiateSessionResponse: MFInitiateSessionResponse,
        onCardBinChanged: ((cardBin: String) -> Unit?)? = null,
        onCardHeightChanged: ((cardHeight: Float) -> Unit?)? = null,
        showNFCReadCardIcon: Boolean = false
    ) {
        // Stored before the page loads because showNFCIcon reads it later from the page-loaded
        // callback.
        this.showNFCReadCardIcon = showNFCReadCardIcon
        val cardViewConfig = PaymentCardViewConfig(
            sessionId = mMFInitiateSessionResponse.sessionId,
            countryCode = mMFInitiateSessionResponse.countryCode,
            style = cardStyle,
            showCardReading = showNFCReadCardIcon
        )

        val html = HtmlPage(context).generateHTML(cardViewConfig)
        showPaymentCardWebView(context, html, onCardBinChanged, onCardHeightChanged)
    }


    fun pay(
        activity: Activity,
        request: MFExecutePaymentRequest,
        apiLang: String,
        currency: String = "",
        onInvoiceCreated: ((invoiceId: String) -> Unit)? = null,
        callBack: (invoiceId: String, it: MFResult<MFGetPaymentStatusResponse>) -> Unit
    ) {
        // The embedded flow refuses requests that already name a payment method; the callback gets
        // an empty invoice id and a failure, and no request data is stored.
        if (request.paymentMethodId != null) {
            callBack.invoke(
                "",
                MFResult.Fail(
                    MFError(
                        ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR.statusCode,
                        ErrorsEnum.EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR.errorMessage
                    )
                )
            )
            return
        }

        // Kept on the interface so the page's answers and callExecutePayment can use the same
        // activity, request, language and callbacks.
        webAppInterface?.activity = activity
        webAppInterface?.request = request
        webAppInterface?.onInvoiceCreated = onInvoiceCreated
        webAppInterface?.apiLang = apiLang
        webAppInterface?.callBack = callBack

        // If an earlier submit left a response, payment runs at once with its sessionId and the
        // page is not asked again; otherwise old session data is cleared and the page is told to
        // submit.
        if (webAppInterface?.submitCardViewResponse != null) {
            webAppInterface?.callExecutePayment(webAppInterface?.submitCardViewResponse?.sessionId!!)
            return
        } else {

            webAppInterface?.deleteSessionData()
            // Posting queues the script on the view's message queue, so it runs on the UI thread.
            binding.webViewCardView.post {
                binding.webViewCardView.loadUrl("javascript:submit(${jsLiteral(currency)})")
            }
        }
    }


    /**
     *  validate card data.
     */
    @Suppress("unused")
    @Deprecated(
        message = "This function is deprecated and will be removed in later versions. Use thee function submit instead.",
        replaceWith = ReplaceWith("submit"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Replies through onSessionValidated; the page's validate function receives the currency
     * escaped by jsLiteral.
     */
    fun validate(currency: String = "", onSessionValidated: (MFResult<String>) -> Unit) {
        webAppInterface?.deleteSessionData()
        webAppInterface?.onSessionValidated = onSessionValidated
        binding.webViewCardView.post {
            binding.webViewCardView.loadUrl("javascript:validate(${jsLiteral(currency)})")
        }
    }


    /**
     *  validate card data.
     */
    fun submit(currency: String = "", onSubmitSession: (MFResult<MFSubmitCardViewResponse>) -> Unit) {
        // Clearing first stops a response left from an earlier submit from being reused by pay.
        webAppInterface?.deleteSessionData()
        webAppInterface?.onSubmitSession = onSubmitSession
        binding.webViewCardView.post {
            binding.webViewCardView.loadUrl("javascript:validateSubmit(${jsLiteral(currency)})")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun showPaymentCardWebView(
        context: Context,
        html: String,
        onCardBinChanged: ((cardBin: String) -> Unit?)? = null,
        onCardHeightChanged: ((cardHeight: Float) -> Unit?)? = null
    ) {
        // The page's scripts and the "Android" bridge need JavaScript; DOM storage is switched on
        // for the page as well.
        binding.webViewCardView.settings.javaScriptEnabled = true
        binding.webViewCardView.settings.domStorageEnabled = true
        binding.webViewCardView.clearCache(true)
        // Disable long click in WebView
        binding.webViewCardView.setOnLongClickListener { true }
        binding.webViewCardView.isLongClickable = false

        // The detector is rebuilt here, and the touch listener is what sends WebView touches
        // through onTouch.
        gd = GestureDetector(context, this)
        binding.webViewCardView.setOnTouchListener(this)

        webAppInterface = JavascriptInterface(context).apply {
            this.onCardBinChanged = onCardBinChanged
        }
        webAppInterface?.onCardHeightChanged = onCardHeightChanged
        // The page calls native code under this name.
        binding.webViewCardView.addJavascriptInterface(webAppInterface!!, "Android")
        // The callback makes the hidden WebView visible and starts the NFC hint only if
        // enableCardNFC has already created a reader.
        binding.webViewCardView.webViewClient = WebViewCallback {
            binding.webViewCardView.visibility = VISIBLE
            if (nfcCardReader != null) animateNFCFlag()
        }
        // Passing the HTML as base64 with the "base64" encoding keeps characters such as '#' and
        // '%' from being read as URL syntax by loadData.
        val base64 = Base64.encodeToString(html.toByteArray(), Base64.NO_PADDING)
        binding.webViewCardView.loadData(base64, "text/html", "base64")
    }

    // Prevent double tap
    override fun onDoubleTap(p0: MotionEvent): Boolean {
        doubleTap = true
        return false
    }

    override fun onDoubleTapEvent(p0: MotionEvent): Boolean {
        doubleTap = true
        return false
    }

    override fun onSingleTapConfirmed(p0: MotionEvent): Boolean {
        doubleTap = false
        return false
    }

    /**
     * Touches on this layout itself go through the same detector as those on the WebView.
     */
    override fun onTouchEvent(me: MotionEvent): Boolean {
        return gd.onTouchEvent(me)
    }

    /**
     * Other callbacks clear the flag; onDown follows onDoubleTap, so onTouch clears it on each down.
     */
    override fun onDown(p0: MotionEvent) = false
    override fun onFling(p0: MotionEvent?, p1: MotionEvent, p2: Float, p3: Float) =
        false.also { doubleTap = false }

    override fun onLongPress(p0: MotionEvent) {
        doubleTap = false
    }

    override fun onScroll(p0: MotionEvent?, p1: MotionEvent, p2: Float, p3: Float) =
        false.also { doubleTap = false }

    override fun onShowPress(p0: MotionEvent) {
        doubleTap = false
    }

    override fun onSingleTapUp(p0: MotionEvent) = false.also { doubleTap = false }

    override fun onTouch(v: View?, p1: MotionEvent): Boolean {
        // Each new gesture starts with the flag cleared; on the second tap's down the detector
        // calls onDoubleTap, so the returned true consumes that event and later events of the same
        // gesture.
        if (p1.actionMasked == MotionEvent.ACTION_DOWN) doubleTap = false
        onTouchEvent(p1)
        return doubleTap
    }

    /**
     * Shows the icon when allowed, waits 300 ms, then scales it to 1.5 in 500 ms runs; a repeat
     * count of 2 gives three runs, about 1.8 s in all.
     */
    private fun animateNFCFlag() {
        showNFCIcon()
        val scaleX = ObjectAnimator.ofFloat(binding.icNFCFlag, "scaleX", 1.5f)
        val scaleY = ObjectAnimator.ofFloat(binding.icNFCFlag, "scaleY", 1.5f)
        scaleX.duration = 500
        scaleY.duration = 500
        scaleX.repeatCount = 2
        scaleY.repeatCount = 2

        val scaleDown = AnimatorSet()
        scaleDown.play(scaleX).with(scaleY).after(300)
        scaleDown.addListener(object : Animator.AnimatorListener {
            // Hides the icon and its backdrop when the animation ends, even if showNFCIcon left
            // them hidden.
            override fun onAnimationEnd(p0: Animator) {
                binding.viewNFCTransparentBack.visibility = GONE
                binding.icNFCFlag.visibility = GONE
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })
        scaleDown.start()
    }

    private fun showNFCIcon() {
        if (showNFCReadCardIcon) {
            binding.viewNFCTransparentBack.visibility = VISIBLE
            binding.icNFCFlag.visibility = VISIBLE
        }
    }

    private fun hideNFCIcon() {
        binding.viewNFCTransparentBack.visibility = GONE
        binding.icNFCFlag.visibility = GONE
    }

    /**
     * Only the first call creates the reader, so later calls keep the activity passed the first
     * time and only enable reader mode again.
     */
    fun enableCardNFC(activity: Activity) {
        if (nfcCardReader == null) nfcCardReader = MFNfcCardReader(activity, this)
        nfcCardReader?.enableNfcReaderMode()
    }

    fun disableCardNFC() {
        nfcCardReader?.disableNfcReaderMode()
    }

    /**
     * Passes the card number and expiry to the page's fill function, each escaped by jsLiteral, on
     * the UI thread.
     */
    override fun onCardReadSuccess(cardNumber: String, expireMonth: String, expireYear: String) {
        super.onCardReadSuccess(cardNumber, expireMonth, expireYear)
        binding.webViewCardView.post {
            binding.webViewCardView.loadUrl(
                "javascript:fill(${jsLiteral(cardNumber)}, ${jsLiteral(expireMonth)}, ${jsLiteral(expireYear)})"
            )
        }
    }

    private fun jsLiteral(value: String): String =
        value.map { c ->
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') c.toString()
            else "\\u" + c.code.toString(16).padStart(4, '0')
        }.joinToString(separator = "", prefix = "'", postfix = "'")

    /**
     * Hides the NFC hint on the UI thread when the device cannot read cards.
     */
    override fun onNfcNotSupported() {
        super.onNfcNotSupported()
        binding.root.post { hideNFCIcon() }
    }

    override fun onNfcNotEnabled() {
        super.onNfcNotEnabled()
        binding.root.post { hideNFCIcon() }
    }

    override fun onCardReadStarted() {
        super.onCardReadStarted()
        // Shows the scanning spinner through the view's queue; onCardReadFinished hides it again.
        binding.icNFCScanningProgress.post { binding.icNFCScanningProgress.visibility = VISIBLE }
    }

    override fun onCardReadFinished() {
        super.onCardReadFinished()
        binding.root.post { binding.icNFCScanningProgress.visibility = GONE }
    }
}
