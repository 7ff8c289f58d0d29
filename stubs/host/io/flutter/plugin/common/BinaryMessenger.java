// Stand-in for the host app's (Flutter's) messenger between host and plug-in, simplified: a
// channel registers its handler (a MethodCallHandler or StreamHandler) under its name, or null.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
