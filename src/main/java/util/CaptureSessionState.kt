package util

import futures.Promise

/**
 * A capture session's state; [repeatingFuture] completes when its repeating request has started.
 */
class CaptureSessionState(val repeatingFuture: Promise)
