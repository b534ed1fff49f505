package runtime

import priority.Priority

/**
 * Where and how events are delivered: the backend [name], its [priority] and optional [extras].
 */
class DeliveryContext(val name: String, val priority: Priority, val extras: ByteArray?) {
    class Builder {
        private var name: String? = null
        var priority: Priority = Priority.DEFAULT
        var extras: ByteArray? = null

        fun setName(name: String): Builder {
            this.name = name
            return this
        }

        /**
         * name has no default, so building without setName throws IllegalStateException; priority
         * defaults to DEFAULT.
         */
        fun build(): DeliveryContext = DeliveryContext(checkNotNull(name) { "Missing name" }, priority, extras)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
