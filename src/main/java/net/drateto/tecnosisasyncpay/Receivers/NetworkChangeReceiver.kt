/*
 * Relays system connectivity-change broadcasts as an app-level "cambioConexion" broadcast, whose
 * boolean extra "conexion" is false when TS_Util.getConnectivityStatusString returns 0 and true
 * for any other value.
 */
package net.drateto.tecnosisasyncpay.Receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import net.drateto.tecnosisasyncpay.Objects.TS_Util

class NetworkChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The status is read before the action is checked, so it is computed even for broadcasts
        // that end up ignored.
        val status: Int = TS_Util.getConnectivityStatusString(context)
        if ("android.net.conn.CONNECTIVITY_CHANGE" == intent!!.action) {
            if (status == 0) {
                val i = Intent("cambioConexion")
                i.putExtra("conexion", false)
                context!!.sendBroadcast(i)
            } else {
                val i = Intent("cambioConexion")
                i.putExtra("conexion", true)
                context!!.sendBroadcast(i)
            }
        }
    }
}
