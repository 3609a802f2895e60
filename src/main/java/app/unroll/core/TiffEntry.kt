/*
 * One IFD entry; valuePos is the absolute buffer position of its value bytes.
 */
package app.unroll.core

class TiffEntry(val tag: Int, val type: Int, val count: Int, val valuePos: Int)
