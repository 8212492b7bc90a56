// Stand-in for the Flutter engine (not rebuilt here): the codec that platform view factories name;
// the stand-in messenger passes values as they are, so it encodes nothing.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
