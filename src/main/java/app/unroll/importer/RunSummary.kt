package app.unroll.importer

/** Outcome of an import run: photos handled, time taken and how many got geotags. */
class RunSummary(val count: Int, val seconds: Double, val geotagged: Int)
