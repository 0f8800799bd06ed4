package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine
import io.lanvira.privyflutter.LanviraPlugin

/**
 * Registers the app's plug-ins with the engine; FlutterActivity calls it when it creates the engine.
 */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(LanviraPlugin())
    }
}
