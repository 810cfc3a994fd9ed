package com.evvabex.baixador_yt

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Servico em primeiro plano (tipo dataSync) que mantem o processo vivo
 * enquanto houver downloads na fila do GerenciadorDownloads.
 */
class BaixadorService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * startForegroundService requires this service to call startForeground soon, so it posts a
     * placeholder notification with zero progress, which is shown as indeterminate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notif = GerenciadorDownloads.notificacao(
            this,
            titulo = "Fila de downloads",
            progresso = 0,
            ativa = true,
        )
        // From Android Q the service type is passed explicitly as dataSync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                GerenciadorDownloads.ID_NOTIFICACAO,
                notif,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
        } else {
            startForeground(GerenciadorDownloads.ID_NOTIFICACAO, notif)
        }
        // Null intent: a restart after the process died, so the queue is empty.
        if (intent == null) stopSelf()
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY
    }
}
