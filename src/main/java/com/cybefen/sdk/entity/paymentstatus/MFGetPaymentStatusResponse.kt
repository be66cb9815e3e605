/*
 * Status that Gson reads from the gateway's GetPaymentStatus data.
 */
package com.cybefen.sdk.entity.paymentstatus

data class MFGetPaymentStatusResponse(val invoiceId: String, val invoiceStatus: String, val invoiceValue: Double)
