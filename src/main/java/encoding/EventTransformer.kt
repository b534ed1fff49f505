package encoding

/**
 * Converts an event into the form it is sent in.
 */
interface EventTransformer {
    /**
     * Returns the form the input is sent in; both may be null.
     */
    fun transform(input: Any?): Any?
}
