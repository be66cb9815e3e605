/*
 * Bridges the card page to Kotlin and runs the payment. Page calls turn the (session JSON, error)
 * pair into an MFResult and pass it, on the main looper, to callbacks set beforehand. A submitted
 * session reaches callExecutePayment, which on a worker thread creates the invoice and then
 * fetches its status, reporting each step on the UI thread through activity.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.webkit.JavascriptInterface as PageCall
import com.cybefen.sdk.MFSettings
import com.cybefen.sdk.entity.*
import com.cybefen.sdk.entity.executepayment.MFExecutePaymentRequest
import com.cybefen.sdk.entity.paymentstatus.MFGetPaymentStatusResponse
import com.cybefen.sdk.views.MFResult
import com.google.gson.*
import java.net.*
import kotlin.concurrent.thread

/** What the page calls as window.Android, on its own thread; it answers (session JSON, null) or (null, error). */
class JavascriptInterface(context: Context) {
    var onCardBinChanged: ((String) -> Unit?)? = null
    var onCardHeightChanged: ((Float) -> Unit?)? = null
    var onSubmitSession: ((MFResult<MFSubmitCardViewResponse>) -> Unit)? = null
    var onSessionValidated: ((MFResult<String>) -> Unit)? = null
    /**
     * Set by a successful validateSubmit and cleared only by deleteSessionData.
     */
    var submitCardViewResponse: MFSubmitCardViewResponse? = null
    var activity: Activity? = null
    var request: MFExecutePaymentRequest? = null
    var apiLang = ""
    var onInvoiceCreated: ((String) -> Unit)? = null
    var callBack: ((String, MFResult<MFGetPaymentStatusResponse>) -> Unit)? = null
    private val gson = Gson()
    /**
     * Posting through this handler moves the page's answers onto the main thread.
     */
    private val ui = Handler(context.mainLooper)

    @PageCall
    fun cardBinChanged(cardBin: String) = ui.post { onCardBinChanged?.invoke(cardBin) }

    @PageCall
    fun cardHeightChanged(cardHeight: Float) = ui.post { onCardHeightChanged?.invoke(cardHeight) }

    @PageCall
    fun validateSubmit(session: String?, error: String?) = answer(session, error).let {
        // The session is stored before the callback runs, so the callback already sees it.
        ui.post {
            if (it is MFResult.Success) submitCardViewResponse = it.response
            onSubmitSession?.invoke(it)
        }
    }

    @PageCall
    fun validate(session: String?, error: String?) = answer(session, error).let {
        ui.post { onSessionValidated?.invoke(if (it is MFResult.Success) MFResult.Success(it.response.sessionId) else it as MFResult.Fail) }
    }

    @PageCall
    fun submit(session: String?, error: String?) {
        val result = answer(session, error)
        if (result is MFResult.Success) callExecutePayment(result.response.sessionId)
        else activity?.runOnUiThread { callBack?.invoke("", result as MFResult.Fail) }
    }

    fun deleteSessionData() { submitCardViewResponse = null }

    fun callExecutePayment(sessionId: String) {
        // Writes the session into the caller's own request object; request must be set, or the !!
        // throws here.
        val request = request!!.also { it.sessionId = sessionId }
        thread {
            var invoiceId = ""
            // If ExecutePayment succeeds but GetPaymentStatus fails, the Fail still carries the
            // new invoice id; if ExecutePayment fails, the id stays empty.
            val result = try {
                invoiceId = post("ExecutePayment", request)["invoiceId"].asString
                activity?.runOnUiThread { onInvoiceCreated?.invoke(invoiceId) }
                MFResult.Success(gson.fromJson(post("GetPaymentStatus", mapOf("invoiceId" to invoiceId)), MFGetPaymentStatusResponse::class.java))
            } catch (e: Exception) {
                // A gateway refusal keeps its HTTP code and message; any other failure becomes
                // code 0 with the exception text.
                MFResult.Fail((e as? GatewayException)?.error ?: MFError(0, e.toString()))
            }
            activity?.runOnUiThread { callBack?.invoke(invoiceId, result) }
        }
    }

    private fun answer(session: String?, error: String?): MFResult<MFSubmitCardViewResponse> =
        if (error != null) MFResult.Fail(MFError(0, error))
        else MFResult.Success(gson.fromJson(session, MFSubmitCardViewResponse::class.java))

    /**
     * doOutput makes this a POST of the JSON body. errorStream is read when the gateway answered
     * with an error code; otherwise inputStream is read.
     */
    private fun post(path: String, body: Any): JsonObject {
        val connection = URL("${MFSettings.baseUrl}/$path").openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Accept-Language", apiLang)
        connection.setRequestProperty("Authorization", "Bearer ${MFSettings.apiKey}")
        connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        val code = connection.responseCode
        val answer = JsonParser.parseReader((connection.errorStream ?: connection.inputStream).reader()).asJsonObject
        // A false isSuccess throws with the HTTP code and the message, for example 401 and Invalid
        // API key.
        if (!answer["isSuccess"].asBoolean) throw GatewayException(MFError(code, answer["message"].asString))
        return answer["data"].asJsonObject
    }

    private class GatewayException(val error: MFError) : Exception()
}
