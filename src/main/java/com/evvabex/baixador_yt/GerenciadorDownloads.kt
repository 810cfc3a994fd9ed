package com.evvabex.baixador_yt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest

import io.flutter.plugin.common.EventChannel

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dono da fila de downloads. Processa um item por vez e emite o estado de
 * cada tarefa pelo EventChannel.
 */
object GerenciadorDownloads {

    /**
     * The service's foreground notification and the progress updates share this id, so each update
     * replaces it.
     */
    const val ID_NOTIFICACAO = 731
    const val CANAL_NOTIF = "downloads"

    /** Destino dos eventos da fila; nulo quando ninguem esta ouvindo. */
    var eventSink: EventChannel.EventSink? = null

    data class Tarefa(
        val id: String,
        val url: String,
        val seletor: String,
        val soAudio: Boolean,
        val titulo: String,
        var status: String = "enfileirado",
        var progresso: Float = 0f,
        var caminho: String? = null,
        var erro: String? = null,
    )

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later tasks.
     */
    private val escopo = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val fila = mutableListOf<Tarefa>()
    private var executando = false
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Starts at -1 so the first progress callback (0%) always updates the notification.
     */
    private var ultimaNotifPct = -1

    /** Enfileira um download. */
    fun enfileirar(
        contexto: Context,
        id: String,
        url: String,
        seletor: String,
        soAudio: Boolean,
        titulo: String,
    ) {
        val t = Tarefa(id, url, seletor, soAudio, titulo)
        fila.add(t)
        // The service is started before processing so the process stays in the foreground during
        // the download.
        ContextCompat.startForegroundService(
            contexto,
            Intent(contexto, BaixadorService::class.java),
        )
        emitir(t)
        processar(contexto.applicationContext)
    }

    /**
     * Cancela o item do usuario: se ainda esta na fila, so marca cancelado. Se
     * esta baixando, derruba o processo nativo.
     */
    fun cancelar(contexto: Context, id: String) {
        // Unknown ids are ignored, and finished, failed or cancelled items are left unchanged.
        val t = fila.firstOrNull { it.id == id } ?: return
        if (t.status == "enfileirado") {
            t.status = "cancelado"
            emitir(t)
        } else if (t.status == "baixando") {
            // Status is set before the process is killed so the resulting exception keeps
            // "cancelado" rather than "erro".
            t.status = "cancelado"
            YoutubeDL.getInstance().destroyProcessById(id)
        }
    }

    /** Snapshot da fila inteira. */
    fun filaAtual(): List<Map<String, Any?>> = fila.map { it.mapaTarefa() }

    private fun processar(contexto: Context) {
        // Only one download runs at a time; items enqueued meanwhile are picked up at the
        // recursive call below.
        if (executando) return
        // Done items stay in the list, so the first "enfileirado" item in insertion order runs
        // next.
        val t = fila.firstOrNull { it.status == "enfileirado" }
        if (t == null) {
            // Fila vazia: nao precisa mais do servico em primeiro plano.
            contexto.stopService(Intent(contexto, BaixadorService::class.java))
            soltarWakeLock()
            return
        }
        executando = true
        t.status = "baixando"
        emitir(t)
        segurarWakeLock(contexto)
        ultimaNotifPct = -1

        // Only executar runs on IO, as execute blocks until the process exits; the queue stays on main.
        escopo.launch {
            try {
                withContext(Dispatchers.IO) { executar(contexto, t) }
            } catch (e: Throwable) {
                t.erro = e.message ?: e.toString()
                t.status = if (t.status == "cancelado") "cancelado" else "erro"
            }
            emitir(t)
            atualizarNotificacao(contexto, t)
            // Libera a vez e passa para o proximo da fila.
            executando = false
            processar(contexto)
        }
    }

    /**
     * Output goes to the public Downloads/BaixaTube folder. The file is named from the title, so
     * its final name is only known after the run.
     */
    private fun executar(contexto: Context, t: Tarefa) {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "BaixaTube")
        if (!dir.exists()) dir.mkdirs()
        val inicio = System.currentTimeMillis()

        val req = YoutubeDLRequest(t.url).apply {
            addOption("--no-playlist")
            // --no-mtime: a data do arquivo fica sendo a do download, o que
            // permite achar o arquivo final pela data logo abaixo.
            addOption("--no-mtime")
            // --force-overwrites: um arquivo que ja existe e baixado de novo e ganha a data nova.
            addOption("--force-overwrites")
            addOption("-f", t.seletor)
            addOption("-o", File(dir, "%(title)s.%(ext)s").absolutePath)
            if (t.soAudio) {
                addOption("-x")
                addOption("--audio-format", "mp3")
                addOption("--audio-quality", "0")
            } else {
                addOption("--merge-output-format", "mp4")
            }
        }

        YoutubeDL.getInstance().execute(req, t.id) { progresso, eta, _ ->
            t.progresso = progresso
            emitir(t, mapOf("progresso" to progresso.toDouble(), "eta" to eta))
            // Truncated to whole percent so the notification changes at most once per percent,
            // e.g. 12.3 and 12.9 both give 12.
            val pct = progresso.toInt()
            if (pct != ultimaNotifPct) {
                ultimaNotifPct = pct
                atualizarNotificacao(contexto, t)
            }
        }

        // O arquivo final e o mais recente modificado DEPOIS de o download
        // comecar, ignorando os .part.
        val final = dir.listFiles()
            ?.filter { it.isFile && it.lastModified() >= inicio && !it.name.endsWith(".part") }
            ?.maxByOrNull { it.lastModified() }
            ?: error("arquivo final nao encontrado")
        // Registers the file with the media scanner so gallery and music apps can see it.
        MediaScannerConnection.scanFile(contexto, arrayOf(final.absolutePath), null, null)
        t.caminho = final.absolutePath
        t.status = "concluido"
        t.progresso = 100f
    }

    private fun Tarefa.mapaTarefa(): Map<String, Any?> = mapOf(
        "id" to id,
        "url" to url,
        "seletor" to seletor,
        "soAudio" to soAudio,
        "titulo" to titulo,
        "status" to status,
        "progresso" to progresso.toDouble(),
        "caminho" to caminho,
        "erro" to erro,
    )

    private fun emitir(t: Tarefa, extra: Map<String, Any?> = emptyMap()) {
        // The map is copied now, so later changes to t on the IO thread do not alter this event.
        // It is sent on the main thread.
        val mapa = t.mapaTarefa().toMutableMap()
        mapa.putAll(extra)
        escopo.launch(Dispatchers.Main) {
            eventSink?.success(mapa)
        }
    }

    // ── notificacao ───────────────────────────────────────────────────────────

    private fun garantirCanal(contexto: Context) {
        // Creating an existing channel again has no effect. IMPORTANCE_LOW shows it without sound.
        val canal = NotificationChannel(CANAL_NOTIF, "Downloads", NotificationManager.IMPORTANCE_LOW)
        contexto.getSystemService(NotificationManager::class.java)?.createNotificationChannel(canal)
    }

    fun notificacao(contexto: Context, titulo: String, progresso: Int, ativa: Boolean, fim: String = "concluido"): Notification {
        garantirCanal(contexto)
        val pi = PendingIntent.getActivity(
            contexto,
            0,
            Intent(contexto, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(contexto, CANAL_NOTIF)
            .setSmallIcon(if (ativa) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(if (ativa) "Baixando..." else "Download $fim")
            .setContentText(titulo)
            .setProgress(100, progresso, progresso <= 0 && ativa)
            .setOngoing(ativa)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .build()
    }

    private fun atualizarNotificacao(contexto: Context, t: Tarefa) {
        val ativa = t.status == "baixando"
        val n = notificacao(contexto, t.titulo.ifEmpty { "video" }, t.progresso.toInt(), ativa, t.status)
        contexto.getSystemService(NotificationManager::class.java)?.notify(ID_NOTIFICACAO, n)
    }

    // ── wake lock (evita a CPU dormir no meio do download com a tela apagada) ──

    private fun segurarWakeLock(contexto: Context) {
        if (wakeLock == null) {
            val pm = contexto.getSystemService(PowerManager::class.java)
            // Not reference-counted, so a single release frees it however often it was acquired.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "baixatube:downloads").apply {
                setReferenceCounted(false)
            }
        }
        wakeLock?.let {
            // One hour. A held lock is not re-acquired, so the hour counts from the first download.
            if (!it.isHeld) it.acquire(60 * 60 * 1000L)
        }
    }

    private fun soltarWakeLock() {
        wakeLock?.let { if (it.isHeld) it.release() }
    }
}
