/*
 * Handles an uncaught exception by starting TS_CrashActivity with the error message, the full
 * stack trace and the current time, then ends the process with status 1. When a current user is
 * set, it also adds a Debug flag derived from that user's perfil.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK

import androidx.core.content.ContextCompat.startActivity

import java.util.Calendar

import kotlin.system.exitProcess

import net.drateto.tecnosisasyncpay.TS_CrashActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

fun handleUncaughtException(thread: Thread?, e: Throwable, context: Context) {
    val titulo:String = e.message.toString()

    val error:String =  e.stackTraceToString()
    val timeInMillis = Calendar.getInstance().timeInMillis


    val intent = Intent(context, TS_CrashActivity::class.java)
    intent.action = "net.drateto.tecnosisasyncpay.CRASH"
    intent.putExtra("titulo", titulo)
    intent.putExtra("error", error)
    intent.putExtra("fecha", timeInMillis)
    //Debug : indica si el perfil del usuario actual permite depuración
    if(TS_GlobalAplication.usuarioActual!=null)
        intent.putExtra("Debug", TS_Util.PuedeDebug(TS_GlobalAplication.usuarioActual!!.perfil))
    // This flag is needed because the given context may not be an activity.
    intent.flags = FLAG_ACTIVITY_NEW_TASK
    startActivity(context, intent, null)
    exitProcess(1)

}
