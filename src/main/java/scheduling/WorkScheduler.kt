/*
 * Schedules work for a delivery context, given an attempt number and force flag.
 */
package scheduling

import runtime.DeliveryContext

fun interface WorkScheduler {
    fun schedule(context: DeliveryContext, attempt: Int, force: Boolean)
}
