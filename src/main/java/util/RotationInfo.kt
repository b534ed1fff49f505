/*
 * One rotation in degrees, such as the 90 the camera test passes.
 */
package util

data class RotationInfo(val degrees: Int)
