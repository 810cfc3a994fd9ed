// Replacement for youtubedl-android (served by no registry here): it hands each request on to the
// machine's yt-dlp program (with ffmpeg for mp3 and merging).
package com.yausername.youtubedl_android

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class YoutubeDLRequest(val url: String) {
    val opcoes = mutableListOf<String>()

    fun addOption(name: String) = apply { opcoes += name }

    fun addOption(name: String, value: String) = apply { opcoes += listOf(name, value) }
}

object YoutubeDL {
    private val PROGRESSO = Regex("""^\[download]\s+([\d.]+)%.*?(?:ETA (\d[\d:]*))?$""")
    private val processos = ConcurrentHashMap<String, Process>()

    fun getInstance() = this

    /**
     * Empty in this stub, while the library's init unpacks its bundled Python and yt-dlp.
     */
    fun init(context: Context) {}

    // Calls back with the percentage and the ETA in seconds (-1: unknown); throws on a non-zero exit.
    fun execute(request: YoutubeDLRequest, processId: String, callback: (Float, Long, String) -> Unit) {
        val p = ProcessBuilder(listOf("yt-dlp", "--newline") + request.opcoes + request.url).start()
        processos[processId] = p
        try {
            var erros = ""
            val leitorErros = thread { erros = p.errorStream.bufferedReader().readText() }
            p.inputStream.bufferedReader().forEachLine { linha ->
                PROGRESSO.find(linha)?.let { m ->
                    val eta = m.groups[2]?.value?.split(':')?.fold(0L) { s, n -> s * 60 + n.toLong() } ?: -1
                    callback(m.groupValues[1].toFloat(), eta, linha)
                }
            }
            leitorErros.join()
            val codigo = p.waitFor()
            // Throws IllegalStateException here, where the library throws YoutubeDLException.
            if (codigo != 0) error("yt-dlp saiu com codigo $codigo: ${erros.trim()}")
        } finally {
            processos.remove(processId, p)
        }
    }

    fun destroyProcessById(id: String) {
        val p = processos[id] ?: return
        p.descendants().forEach { it.destroy() }
        p.destroy()
    }
}
