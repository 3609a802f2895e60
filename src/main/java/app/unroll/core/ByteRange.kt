/*
 * Serializable span of bytes: a start offset plus a length.
 */
package app.unroll.core

import kotlinx.serialization.Serializable

@Serializable
data class ByteRange(val offset: Long, val length: Long)
