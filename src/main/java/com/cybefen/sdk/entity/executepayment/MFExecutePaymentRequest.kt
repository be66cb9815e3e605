/*
 * Payment request; callExecutePayment fills in sessionId just before sending it.
 */
package com.cybefen.sdk.entity.executepayment

data class MFExecutePaymentRequest(val invoiceValue: Double, val paymentMethodId: Int? = null) {
    var sessionId: String? = null
}
