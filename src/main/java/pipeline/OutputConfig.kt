package pipeline

/**
 * An output's fixed rotation in degrees and whether its image is mirrored.
 */
data class OutputConfig(val rotationDegrees: Int, val mirrored: Boolean)
