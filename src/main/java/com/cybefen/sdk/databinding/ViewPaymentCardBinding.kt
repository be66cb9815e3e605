/*
 * Holds the inflated card layout, a FrameLayout, and its four child views, each found once by id;
 * the WebView among them hosts the card page.
 */
package com.cybefen.sdk.databinding

import android.view.*
import android.webkit.WebView
import android.widget.*
import com.cybefen.sdk.R

class ViewPaymentCardBinding private constructor(val root: FrameLayout) {
    val icNFCFlag: ImageView = root.findViewById(R.id.icNFCFlag)
    val icNFCScanningProgress: ProgressBar = root.findViewById(R.id.icNFCScanningProgress)
    val viewNFCTransparentBack: View = root.findViewById(R.id.viewNFCTransparentBack)
    val webViewCardView: WebView = root.findViewById(R.id.webViewCardView)

    companion object {
        // Always inflates unattached and then adds the root itself, so attachToParent set to true
        // needs a non-null parent.
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) = ViewPaymentCardBinding(
            inflater.inflate(R.layout.view_payment_card, parent, false) as FrameLayout
        ).also { if (attachToParent) parent!!.addView(it.root) }
    }
}
