/*
 * Reads a card number and expiry from a contactless card over IsoDep. In reader mode the system
 * calls onTagDiscovered for each tag. That method sends fixed commands through send, pulls values
 * out of the answers with find, and reads the records the AFL names. Failures go to
 * onCardReadError, and onCardReadFinished always follows.
 */
package com.cybefen.sdk.utils.nfc

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.io.IOException

/** Reads a contactless EMV card's track 2 data; calls back on the NFC thread. */
class MFNfcCardReader(private val activity: Activity, private val listener: CardReaderListener) :
    NfcAdapter.ReaderCallback {

    interface CardReaderListener {
        fun onCardReadStarted() {}
        fun onCardReadSuccess(cardNumber: String, expireMonth: String, expireYear: String) {}
        fun onCardReadError(cardError: String) {}
        fun onCardReadFinished() {}
        fun onNfcNotSupported() {}
        fun onNfcNotEnabled() {}
    }

    private val adapter: NfcAdapter? = NfcAdapter.getDefaultAdapter(activity)

    /**
     * A missing adapter is reported before a disabled one; reader mode is turned on only when
     * neither applies.
     */
    fun enableNfcReaderMode() = when {
        adapter == null -> listener.onNfcNotSupported()
        !adapter.isEnabled -> listener.onNfcNotEnabled()
        else -> adapter.enableReaderMode(activity, this, NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
    }

    fun disableNfcReaderMode() = adapter?.disableReaderMode(activity)

    override fun onTagDiscovered(tag: Tag) {
        listener.onCardReadStarted()
        try {
            IsoDep.get(tag).use { card ->
                card.connect()
                val aid = find(send(card, "00A404000E325041592E5359532E444446303100"), 0x4F)
                    ?: throw IOException("No payment application on the card")
                send(card, "00A40400%02X%s00".format(aid.size, hex(aid)))
                val gpo = send(card, "80A8000002830000")
                // The AFL: SFI, first and last record, 4 bytes an entry (tag 94, or after the AIP in tag 80).
                val afl = find(gpo, 0x94) ?: find(gpo, 0x80)?.let { it.copyOfRange(2, it.size) } ?: ByteArray(0)
                // Each 4-byte AFL entry gives one read per record. For example, entry 10 01 02 00
                // yields 00B2011400 and 00B2021400, since 0x10 and 0xF8 or 4 is 0x14.
                val reads = (afl.indices step 4).flatMap { i ->
                    (afl[i + 1]..afl[i + 2]).map { "00B2%02X%02X00".format(it, afl[i].toInt() and 0xF8 or 4) }
                }
                // Records are read in order only until one holds tag 57; a non-9000 answer on any
                // read aborts the whole attempt.
                val track2 = hex(find(gpo, 0x57) ?: reads.firstNotNullOfOrNull { find(send(card, it), 0x57) }
                    ?: throw IOException("No track 2 data on the card"))
                // From 4111111111111111D2908 come the number 4111111111111111, year 29 and month
                // 08, passed to the listener month first. Without a D, substring throws, and that
                // becomes an error.
                val d = track2.indexOf('D')
                listener.onCardReadSuccess(track2.substring(0, d), track2.substring(d + 3, d + 5), track2.substring(d + 1, d + 3))
            }
        } catch (e: Exception) {
            listener.onCardReadError(e.message ?: e.toString())
        } finally {
            listener.onCardReadFinished()
        }
    }

    private fun send(card: IsoDep, command: String): ByteArray {
        val answer = card.transceive(command.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        val status = hex(answer.takeLast(2).toByteArray())
        // Every answer must end in 9000; that ending is stripped, and any other ending throws with
        // its hex.
        return if (status == "9000") answer.copyOf(answer.size - 2) else throw IOException("Card answered $status")
    }

    /** Finds a tag's value in BER-TLV data, inside constructed tags too. */
    private fun find(data: ByteArray, tag: Int): ByteArray? {
        var i = 0
        while (i < data.size) {
            val constructed = data[i].toInt() and 0x20 != 0
            var t = data[i++].toInt() and 0xFF
            // Long tags keep reading bytes while the top bit is set, so BF 0C compares as 0xBF0C.
            if (t and 0x1F == 0x1F) do t = (t shl 8) or (data[i].toInt() and 0xFF) while (data[i++].toInt() and 0x80 != 0)
            var length = data[i++].toInt() and 0xFF
            // Above 0x80, the low bits count the length bytes that follow, so 82 01 00 gives 256.
            if (length > 0x80) length = (1..length - 0x80).fold(0) { l, _ -> (l shl 8) or (data[i++].toInt() and 0xFF) }
            if (t == tag) return data.copyOfRange(i, i + length)
            if (constructed) find(data.copyOfRange(i, i + length), tag)?.let { return it }
            i += length
        }
        return null
    }

    /**
     * Negative bytes print as two unsigned digits, so 0x90 gives 90.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }
}
