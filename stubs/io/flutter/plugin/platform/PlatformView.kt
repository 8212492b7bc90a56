// Stand-in for the Flutter engine (not rebuilt here): a native view that a Flutter widget shows.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?

    fun dispose()
}
