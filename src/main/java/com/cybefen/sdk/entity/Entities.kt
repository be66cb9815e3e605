/*
 * Value types shared by the card view, the page and the gateway; Gson writes PaymentCardViewConfig
 * into the page's config JSON.
 */
package com.cybefen.sdk.entity

data class MFCardViewStyle(var backgroundColor: String = "#FFFFFF", var textColor: String = "#000000")

data class MFError(val statusCode: Int, val errorMessage: String)

data class MFSubmitCardViewResponse(val sessionId: String)

data class PaymentCardViewConfig(
    val sessionId: String,
    val countryCode: String,
    val style: MFCardViewStyle,
    val showCardReading: Boolean
)
