// Stand-in for the Flutter engine (io.flutter:flutter_embedding), which no Maven registry serves.
// It runs no Dart code: its messenger is where the start and the tests play the Dart side.
package io.flutter.embedding.engine

import android.content.Context

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
}
