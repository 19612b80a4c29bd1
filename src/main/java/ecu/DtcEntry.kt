/*
 * Holds one record. index, code, hexValue, pathValue and pathOffset are required, while the
 * numbered codes, mask, byte and address fields default to null.
 */
package ecu

data class DtcEntry(
    val index: Int,
    val code: String,
    val dtc2Code: String? = null,
    val dtc3Code: String? = null,
    val dtc4Code: String? = null,
    val hexValue: Int,
    val pathValue: Int,
    val pathOffset: Int,
    val pathAddress: Int? = null,
    val maskValue: String? = null,
    val dtcAddress: Int? = null,
    val maskAddress: Int? = null,
    val byteValue: Int? = null,
    val byteAddress: Int? = null
)
