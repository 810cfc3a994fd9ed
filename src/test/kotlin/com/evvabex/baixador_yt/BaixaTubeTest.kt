/*
 * Runs MainActivity under Robolectric and calls its channel handlers as Dart would, against a
 * local HTTP server serving a one-second ffmpeg clip. Tests enqueue through chamar, poll filaAtual
 * and the collected events with esperar, then check files, notifications, the wake lock and the
 * service. The queue is a shared singleton, so ids carry a per-test suffix, and esperarFim also
 * waits for the wake lock to be released.
 */
package com.evvabex.baixador_yt

import android.app.*
import android.os.*
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.*
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaScannerConnection

/** The Dart side on MainActivity's channels, with media from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class BaixaTubeTest {
    companion object {
        /**
         * Started once for the class on port 0, so the system picks a free port, read back from
         * servidor.address.
         */
        private lateinit var servidor: HttpServer

        @BeforeClass @JvmStatic
        fun servir() {
            val f = File.createTempFile("midia", ".mp4")
            ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=64x48:r=5", "-f", "lavfi",
                "-i", "sine", "-t", "1", f.path).start().waitFor()
            val midia = f.readBytes()
            servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            servidor.executor = Executors.newCachedThreadPool()
            // Paths starting with /404 get a bodiless 404. Every other path gets the same clip in
            // 1024-byte writes, with a 300 ms pause after each when the path contains lento.
            // runCatching swallows a write that fails if the client drops, so close still runs.
            servidor.createContext("/") { ex ->
                if (ex.requestURI.path.startsWith("/404")) ex.sendResponseHeaders(404, -1)
                else runCatching {
                    ex.responseHeaders["Content-Type"] = "video/mp4"
                    ex.sendResponseHeaders(200, midia.size.toLong())
                    for (i in midia.indices step 1024) {
                        ex.responseBody.write(midia, i, minOf(1024, midia.size - i))
                        if ("lento" in ex.requestURI.path) Thread.sleep(300)
                    }
                }
                ex.close()
            }
            servidor.start()
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * New for each test instance, so ids and URLs never repeat across tests sharing the queue.
     */
    private val sufixo = System.nanoTime()
    private val eventos = mutableListOf<Map<*, *>>()
    private lateinit var mensageiro: BinaryMessenger

    @Before
    fun abrir() {
        mensageiro = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor.binaryMessenger
        mensageiro.eventos.getValue("baixatube/eventos").onListen(null) { eventos += it as Map<*, *> }
    }

    @After
    fun fechar() = mensageiro.eventos.getValue("baixatube/eventos").onCancel(null)

    private fun chamar(metodo: String, args: Map<String, Any?>? = null): Any? {
        // Stays "notImplemented" when the handler only calls notImplemented. It is read right
        // after onMethodCall, so handlers must reply synchronously.
        var resposta: Any? = "notImplemented"
        mensageiro.metodos.getValue("baixatube/downloads").onMethodCall(MethodCall(metodo, args), object : MethodChannel.Result {
            override fun success(result: Any?) { resposta = result }
            override fun notImplemented() {}
        })
        return resposta
    }

    private fun baixar(nome: String, soAudio: Boolean = false, titulo: String = nome, arquivo: String = nome): String {
        val id = "$nome$sufixo"
        val url = "http://127.0.0.1:${servidor.address.port}/$arquivo$sufixo.mp4"
        chamar("enfileirar", mapOf("id" to id, "url" to url, "seletor" to "best", "soAudio" to soAudio, "titulo" to titulo))
        return id
    }

    /**
     * single fails if the id is missing from the queue or appears twice.
     */
    private fun tarefa(id: String) = (chamar("filaAtual") as List<*>).map { it as Map<*, *> }.single { it["id"] == id }

    /**
     * Reads the queue's private static wakeLock by reflection; get(null) works only because the
     * field is static.
     */
    private fun wakeLock() = GerenciadorDownloads::class.java.getDeclaredField("wakeLock")
        .apply { isAccessible = true }.get(null) as PowerManager.WakeLock

    /**
     * Polls every 50 ms for up to 60 s. It idles the main looper each round so work posted there
     * actually runs.
     */
    private fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + 60_000
        while (!condicao()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < limite)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Until the items have ended and the queue has let go of the wake lock. */
    private fun esperarFim(vararg ids: String) =
        esperar { ids.all { tarefa(it)["status"] in listOf("concluido", "erro", "cancelado") } && !wakeLock().isHeld }

    /**
     * distinct folds the many baixando progress events into one entry and keeps the order of first
     * appearance.
     */
    private fun status(id: String) = eventos.filter { it["id"] == id }.map { it["status"] }.distinct()

    @Test
    fun abreComOManifestoEOsCanais() {
        assertEquals(34, app.applicationInfo.targetSdkVersion)
        assertEquals(R.style.LaunchTheme, app.resources.getIdentifier("LaunchTheme", "style", app.packageName))
        assertEquals("notImplemented", chamar("outro"))
    }

    @Test
    fun baixaVideoComEventosENotificacao() {
        // With an empty title, the file is still named after the id and the notification text must
        // read video.
        val id = baixar("video", titulo = "")
        esperarFim(id)
        val caminho = tarefa(id)["caminho"] as String
        val pasta = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BaixaTube")
        assertEquals(File(pasta, "$id.mp4"), File(caminho))
        assertTrue(File(caminho).isFile && caminho in ShadowMediaScannerConnection.getSavedPaths())
        assertEquals(listOf("enfileirado", "baixando", "concluido"), status(id))
        assertTrue(eventos.any { it["id"] == id && it["eta"] is Long && it["progresso"] as Double > 0 })
        // 731 is also the foreground notification id checked in the last test.
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(731)
        assertEquals("Download concluido", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("video", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun baixaSoOAudioEmMp3() {
        val id = baixar("audio", soAudio = true)
        esperarFim(id)
        assertTrue(tarefa(id).toString(), tarefa(id)["caminho"].toString().endsWith("$id.mp3"))
    }

    @Test
    fun filaRodaUmPorVezEmOrdemESoltaServicoEWakeLock() {
        val a = baixar("primeiro")
        val b = baixar("segundo", arquivo = "primeiro")
        // Right after enqueueing, only the first item runs; the second waits.
        assertEquals(listOf("baixando", "enfileirado"), listOf(tarefa(a)["status"], tarefa(b)["status"]))
        esperarFim(a, b)
        val ordem = eventos.map { it["id"] to it["status"] }
        assertTrue(ordem.indexOf(a to "concluido") < ordem.indexOf(b to "baixando"))
        assertTrue((b to "concluido") in ordem)
        assertEquals(BaixadorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun cancelaNaFilaEEmExecucaoEIgnoraIdDesconhecido() {
        // The lento path makes the server sleep after each chunk, so this download keeps running
        // long enough to be cancelled.
        val rodando = baixar("lento")
        val naFila = baixar("nafila")
        val proximo = baixar("proximo")
        chamar("cancelar", mapOf("id" to naFila))
        assertEquals("cancelado", tarefa(naFila)["status"])
        val antes = chamar("filaAtual")
        chamar("cancelar", mapOf("id" to "desconhecido"))
        assertEquals(antes, chamar("filaAtual"))
        // An event with eta means yt-dlp is already reporting progress, so the cancel hits a
        // running download.
        esperar { eventos.any { it["id"] == rodando && "eta" in it } }
        chamar("cancelar", mapOf("id" to rodando))
        esperarFim(rodando, naFila, proximo)
        assertEquals(listOf("cancelado", "cancelado", "concluido"), listOf(rodando, naFila, proximo).map { tarefa(it)["status"] })
        // The item cancelled while still queued never reported baixando.
        assertEquals(listOf("enfileirado", "cancelado"), status(naFila))
    }

    @Test
    fun falhaTerminaEmErroSemEventoDepoisDoOnCancel() {
        // Clears the sink first. The collecting lambda stays attached, so any event still sent
        // through it would land in eventos, which must stay empty.
        fechar()
        val id = baixar("404")
        esperarFim(id)
        assertEquals("erro", tarefa(id)["status"])
        // The stored error must mention the HTTP 404.
        assertTrue("404" in tarefa(id)["erro"] as String)
        assertEquals(emptyList<Map<*, *>>(), eventos)
    }

    @Test
    fun servicoFicaEmPrimeiroPlanoComANotificacao731() {
        val servico = Robolectric.buildService(BaixadorService::class.java).create().get()
        // With a null intent, the service still goes to the foreground with notification 731 and
        // stops itself.
        assertEquals(Service.START_STICKY, servico.onStartCommand(null, 0, 1))
        assertEquals(731, shadowOf(servico).lastForegroundNotificationId)
        assertTrue(shadowOf(servico).isStoppedBySelf)
    }
}
