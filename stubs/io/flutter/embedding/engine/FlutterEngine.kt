// Stand-in for the Flutter embedding's FlutterEngine; the real engine can't run here.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * The real FlutterEngine needs a Context and runs Dart; this doesn't.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
