/*
 * Errors the SDK reports without asking the gateway.
 */
package com.cybefen.sdk.enums

enum class ErrorsEnum(val statusCode: Int, val errorMessage: String) {
    EMBEDDED_PAYMENT_WITH_PAYMENT_METHOD_ID_ERROR(-1, "A preset paymentMethodId can't pay the embedded card")
}
