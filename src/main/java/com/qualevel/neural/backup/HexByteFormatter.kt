/*
 * Function object that formats one byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.qualevel.neural.backup

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)
}
