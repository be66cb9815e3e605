/*
 * Builds the card page's HTML. It reads MFSettings.baseUrl at generation time to load cardview.js,
 * and it inlines the config as JSON, which also styles the body.
 */
package com.cybefen.sdk.views.embeddedpayment

import android.content.Context
import com.cybefen.sdk.MFSettings
import com.cybefen.sdk.entity.PaymentCardViewConfig
import com.google.gson.Gson

/** The gateway's card form with the config, and the script functions that the view runs. */
class HtmlPage(context: Context) {
    /**
     * answer hands a promise's result to the Android method of the same name as (JSON, null) or
     * (null, text), matching JavascriptInterface. submit and validateSubmit both run
     * CardView.submit and differ only in which method hears back.
     */
    fun generateHTML(config: PaymentCardViewConfig) = """<html><body><div id="card"></div>
<script src="${MFSettings.baseUrl}/cardview.js"></script><script>
var config = ${Gson().toJson(config)};
document.body.style.background = config.style.backgroundColor; document.body.style.color = config.style.textColor;
CardView.init('card', config, function (bin) { Android.cardBinChanged(bin) }, function (h) { Android.cardHeightChanged(h) });
function answer(name, p) { p.then(function (r) { Android[name](JSON.stringify(r), null) }, function (e) { Android[name](null, String(e)) }) }
function submit(c) { answer('submit', CardView.submit(c)) }
function validateSubmit(c) { answer('validateSubmit', CardView.submit(c)) }
function validate(c) { answer('validate', CardView.validate(c)) }
function fill(n, m, y) { CardView.fill(n, m, y) }
</script></body></html>"""
}
