package android.calltech.com.helper

/**
 * Turns what an NFC tag hands over into the text the server knows a card by.
 */
object NFCDataHelper {

    private val HEX_DIGITS = "0123456789ABCDEF".toCharArray()

    /**
     * The bytes in their order as upper-case hex, two digits each: [0x04, 0xA1, 0x0B] gives
     * "04A10B". A null or empty id (a tag without an id) gives null. The digits come from a fixed
     * table, so the device's locale cannot change them.
     */
    @JvmStatic
    fun byteArrayToHexString(bytes: ByteArray?): String? {
        if (bytes == null || bytes.isEmpty()) return null
        val hex = StringBuilder(bytes.size * 2)
        for (byte in bytes) {
            val value = byte.toInt() and 0xFF
            hex.append(HEX_DIGITS[value ushr 4])
            hex.append(HEX_DIGITS[value and 0x0F])
        }
        return hex.toString()
    }
}
