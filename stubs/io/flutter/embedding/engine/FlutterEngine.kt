// Stand-in for the Flutter engine (not served here): it only carries the messenger that the
// app's method channels and the Dart side share.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's engine.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
