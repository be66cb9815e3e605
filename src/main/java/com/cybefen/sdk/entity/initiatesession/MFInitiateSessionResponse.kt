/*
 * Session and country that load writes into the page config.
 */
package com.cybefen.sdk.entity.initiatesession

data class MFInitiateSessionResponse(val sessionId: String, val countryCode: String)
