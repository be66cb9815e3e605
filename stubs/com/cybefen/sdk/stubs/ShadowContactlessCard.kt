/*
 * Matches only exact command hex and nests its answers with tlv, whose length byte counts the
 * value's hex pairs.
 */
package com.cybefen.sdk.stubs

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

/** Stand-in for a contactless payment card (a device): an IsoDep that answers the reader from [card], else 6A 82. */
@Implements(IsoDep::class)
class ShadowContactlessCard : ShadowIsoDep() {
    data class Card(val number: String, val month: String, val year: String)

    companion object {
        @JvmStatic var card: Card? = null
    }

    @Implementation
    public override fun transceive(data: ByteArray): ByteArray {
        val aid = "A0000000031010"
        val answer = card?.let { c ->
            when (data.joinToString("") { "%02X".format(it) }) {
                "00A404000E325041592E5359532E444446303100" -> tlv("6F", tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid)))))
                "00A4040007${aid}00" -> tlv("6F", tlv("84", aid))
                "80A8000002830000" -> tlv("77", tlv("94", "08010100"))
                "00B2010C00" -> tlv("70", tlv("57", "${c.number}D${c.year}${c.month}201" + "F".repeat(c.number.length % 2)))
                else -> null
            }
        }
        return (answer?.plus("9000") ?: "6A82").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    private fun tlv(tag: String, value: String) = tag + "%02X".format(value.length / 2) + value
}
