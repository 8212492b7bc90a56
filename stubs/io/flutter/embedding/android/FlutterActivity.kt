// Stand-in for the Flutter engine (not rebuilt here): an Activity that creates a FlutterEngine
// and hands it to configureFlutterEngine, as Flutter does. No Dart code runs: a caller reaches the
// engine through flutterEngine and plays the Dart side on its messenger and view registry.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
