// Stand-in for the Flutter engine's DartExecutor (io.flutter:flutter_embedding): it only carries
// the binary messenger that method channels are registered on.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
