// Stand-in for the Flutter engine (not rebuilt here): the engine's messenger and platform view
// registry, where a caller plays the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.platform.PlatformViewsController

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val platformViewsController = PlatformViewsController()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
