package futures

import com.google.common.util.concurrent.ListenableFuture

/**
 * A future whose result may be observed with listeners.
 */
interface Promise : ListenableFuture<Any?>
