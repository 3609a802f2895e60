package app.unroll.core

/** Tiny deterministic PRNG (SplitMix64) returning doubles in [0, 1),
 *  for reproducible synthetic data.
 */
class SplitMix(seed: Long) {
	private var state: Long = seed

	fun next(): Double {
		state += -0x61c8864680b583ebL
		var z = state
		z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
		z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
		z = z xor (z ushr 31)
		// The top 53 bits fit a double's mantissa exactly, so results stay below 1.0.
		return (z ushr 11).toDouble() / (1L shl 53).toDouble()
	}
}
