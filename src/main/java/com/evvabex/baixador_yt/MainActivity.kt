/*
 * Bridges Dart to GerenciadorDownloads: calls on baixatube/downloads enqueue, cancel or list items
 * and are answered at once, while the baixatube/eventos stream gives the queue an event sink for
 * as long as Dart listens.
 */
package com.evvabex.baixador_yt

import com.yausername.youtubedl_android.YoutubeDL

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Liga a fila de downloads aos canais do lado Dart. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Initialised before any handler is registered, so no enqueue from Dart can arrive first.
        YoutubeDL.getInstance().init(applicationContext)
        val mensageiro = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(mensageiro, "baixatube/downloads").setMethodCallHandler { call, result ->
            when (call.method) {
                "enfileirar" -> {
                    // Each argument is forced with !!, so a call missing any of the five keys
                    // throws instead of replying.
                    GerenciadorDownloads.enfileirar(
                        this,
                        call.argument("id")!!,
                        call.argument("url")!!,
                        call.argument("seletor")!!,
                        call.argument("soAudio")!!,
                        call.argument("titulo")!!,
                    )
                    result.success(null)
                }
                "cancelar" -> {
                    GerenciadorDownloads.cancelar(this, call.argument("id")!!)
                    result.success(null)
                }
                "filaAtual" -> result.success(GerenciadorDownloads.filaAtual())
                else -> result.notImplemented()
            }
        }

        EventChannel(mensageiro, "baixatube/eventos").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Only one sink is kept: a new listener replaces the old one, and onCancel clears
                // it.
                GerenciadorDownloads.eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                GerenciadorDownloads.eventSink = null
            }
        })
    }
}
