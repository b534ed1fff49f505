package camera

import androidx.camera.core.ImageProxy

/**
 * Keeps the newest [capacity] images; the oldest is closed when a new one pushes it out.
 */
class ImageRingBuffer(private val capacity: Int) {
    private val images = ArrayDeque<ImageProxy>()

    init {
        require(capacity > 0) { "Capacity must be positive: $capacity" }
    }

    fun enqueue(image: ImageProxy) {
        val dropped = synchronized(images) {
            images.addLast(image)
            // The size exceeds capacity by at most one here, so one removal restores the limit.
            if (images.size > capacity) images.removeFirst() else null
        }
        // The close happens outside the lock, so a slow close never holds up other enqueues.
        dropped?.close()
    }
}
