/*
 * Android activity that hosts Flutter content, inheriting all FlutterActivity behaviour unchanged.
 */
package com.evnonia.remit

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
