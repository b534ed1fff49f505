package pipeline

/**
 * Receives rotation changes; a [targetRotation] of -1 leaves the target rotation unchanged.
 */
fun interface RotationTarget {
    /**
     * rotationDegrees is already relative to the output's own rotation.
     */
    fun updateRotation(rotationDegrees: Int, targetRotation: Int)
}
