// Stand-in for the Flutter engine (not rebuilt here): keeps the view factories by view type, so
// that a caller playing the Dart side creates a view of a type as a Flutter widget does.
package io.flutter.plugin.platform

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

class PlatformViewsController {
    val registry = PlatformViewRegistry()
}

class PlatformViewRegistry {
    private val factories = ConcurrentHashMap<String, PlatformViewFactory>()

    val viewTypes: Set<String> get() = factories.keys

    /** False when the type already has a factory, which then stays. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null

    fun createView(context: Context, viewType: String, viewId: Int, args: Any?): PlatformView =
        factories[viewType]?.create(context, viewId, args)
            ?: throw IllegalArgumentException("No factory for view type $viewType")
}
