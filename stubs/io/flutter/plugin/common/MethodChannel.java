/* Stand-in for the Flutter embedding's MethodChannel. */
package io.flutter.plugin.common;

public final class MethodChannel {
  private final BinaryMessenger messenger;
  private final String name;

  public MethodChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setMethodCallHandler(MethodCallHandler handler) {
    messenger.handlers.put(name, handler);
  }

  /** Sends a call to Dart. */
  public void invokeMethod(String method, Object arguments, Result callback) {
    // Only records the call: unlike Flutter's, nothing reaches Dart and callback is never called.
    messenger.sent.add(name + " " + method);
  }

  public interface MethodCallHandler {
    void onMethodCall(MethodCall call, Result result);
  }

  public interface Result {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
  }
}
