/*
 * Delivery priorities; PriorityCodes maps codes 0, 1 and 2 onto them in this order.
 */
package priority

enum class Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST,
}
