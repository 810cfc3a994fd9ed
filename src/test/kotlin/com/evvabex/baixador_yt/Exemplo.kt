/*
 * Drives the app by hand from system properties. Every URL in urls is enqueued with the same
 * soAudio and titulo, and cancelar names an id to cancel mid-download. Events print as they
 * arrive; once the service has been stopped, the final queue and notification print.
 */
package com.evvabex.baixador_yt

import android.app.Notification.*
import android.app.NotificationManager
import android.os.Looper
import io.flutter.plugin.common.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** The README's start, left out of a plain mvn test: plays the Dart side and Android's part. */
@RunWith(RobolectricTestRunner::class)
class Exemplo {
    @Test
    fun iniciar() {
        val app = RuntimeEnvironment.getApplication()
        val mensageiro = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        val downloads = mensageiro.metodos.getValue("baixatube/downloads")
        val resposta = object : MethodChannel.Result {
            var valor: Any? = null
            override fun success(result: Any?) { valor = result }
            override fun notImplemented() {}
        }
        // A var, so it can be cleared after the single cancel.
        var cancelar = System.getProperty("cancelar")
        mensageiro.eventos.getValue("baixatube/eventos").onListen(null) { evento ->
            println("evento: $evento")
            // Cancels the named item on its first event that carries an ETA, then clears cancelar
            // so this happens only once.
            if ((evento as Map<*, *>)["id"] == cancelar && "eta" in evento) {
                downloads.onMethodCall(MethodCall("cancelar", mapOf("id" to cancelar)), resposta)
                cancelar = null
            }
        }
        // Each comma-separated URL gets its position as id, so the third becomes "3". Without the
        // urls property, split throws.
        System.getProperty("urls").split(',').forEachIndexed { i, url ->
            downloads.onMethodCall(MethodCall("enfileirar", mapOf("id" to "${i + 1}", "url" to url, "seletor" to "best",
                "soAudio" to (System.getProperty("soAudio") == "true"), "titulo" to System.getProperty("titulo", ""))), resposta)
        }
        Robolectric.buildService(BaixadorService::class.java).create().startCommand(0, 1)
        // The queue stops the service once it is empty.
        while (shadowOf(app).nextStoppedService == null) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more idle so work posted just before the stop is delivered before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        downloads.onMethodCall(MethodCall("filaAtual", null), resposta)
        println("filaAtual: ${resposta.valor}")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(GerenciadorDownloads.ID_NOTIFICACAO).extras
        println("notificacao: ${n.getString(EXTRA_TITLE)} | ${n.getCharSequence(EXTRA_TEXT)}")
    }
}
