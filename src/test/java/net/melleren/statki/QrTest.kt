/*
 * Checks Qr.generate by decoding its module matrix with ZXing's decoder and comparing the text,
 * then checks the symbol width for a short and a long URL and the length limit.
 */
package net.melleren.statki

import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import org.junit.Assert.assertEquals
import org.junit.Test

class QrTest {

    private fun decode(text: String): String {
        val (m, size) = Qr.generate(text)
        val bits = BitMatrix(size)
        // BitMatrix.set takes x and then y, so column c comes first; a 1 marks a dark module.
        for (r in 0 until size) for (c in 0 until size) if (m[r][c] == 1) bits.set(c, r)
        return Decoder().decode(bits).text
    }

    @Test fun decodesBackToText() {
        val short = "http://192.168.1.20:8080/"
        assertEquals(25, Qr.generate(short).second)
        assertEquals(short, decode(short))
        val long = "http://statki.example/" + "gra-w-statki-".repeat(14)
        assertEquals(57, Qr.generate(long).second)
        assertEquals(long, decode(long))
    }

    @Test(expected = IllegalArgumentException::class)
    fun tooLongForVersion10Throws() { Qr.generate("x".repeat(214)) }
}
