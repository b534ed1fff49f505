package camera

/**
 * Zero-shutter-lag control: keeps the newest [bufferCapacity] camera images ready for capture.
 */
class ZslController(bufferCapacity: Int = 3) {
    /**
     * The default is three images; each image past that closes the oldest.
     */
    val imageBuffer = ImageRingBuffer(bufferCapacity)
}
