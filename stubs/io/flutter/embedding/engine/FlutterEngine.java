/* Stand-in for the Flutter engine and its Dart executor. */
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

/**
 * Built with no arguments here, unlike Flutter's real engine, whose constructors all need an
 * Android Context.
 */
public final class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public static final class DartExecutor {
    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
      return messenger;
    }
  }
}
