// Stand-in for the Flutter engine's FlutterActivity (io.flutter:flutter_embedding), which no Maven
// registry serves: a plain Activity that creates an engine in onCreate and hands it to
// configureFlutterEngine, as the real one does before the Dart UI starts.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
