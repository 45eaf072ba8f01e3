// Stand-in for Flutter's FlutterEngine: holds the DartExecutor through which channels talk to Dart.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
