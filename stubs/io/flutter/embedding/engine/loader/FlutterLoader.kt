// Stand-in for the Flutter engine (not rebuilt here): the loader that names the Flutter assets
// packaged in the app's assets.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    /** Flutter packages its assets under flutter_assets/ in the app's assets. */
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
