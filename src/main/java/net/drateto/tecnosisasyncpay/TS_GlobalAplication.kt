/*
 * Holds process-wide session state in a companion object, so every part of the app reads and
 * writes the same fields without an instance. It keeps the current user, profile and credentials,
 * session totals and counts, the last ticket and balance tokens, and several SharedPreferences
 * handles. The lateinit handles must be assigned before their first read.
 */
package net.drateto.tecnosisasyncpay

import android.annotation.SuppressLint
import android.content.SharedPreferences
import net.drateto.drateto_nfc_emulator.Billete
import net.drateto.tecnosisasyncpay.Objects.Login
import net.drateto.tecnosisasyncpay.Objects.TS_Movimiento
import net.drateto.tecnosisasyncpay.Objects.TS_Perfil
import net.drateto.tecnosisasyncpay.Objects.TS_TokenBillete
import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar
import net.drateto.tecnosisasyncpay.Objects.TS_TokenSaldo
import net.drateto.tecnosissaldo.Objects.TS_Usuarios

class TS_GlobalAplication {
	companion object {
		var servidorSinResponder: Boolean = false
		var modeloApp = "RINCON"
		var versionApp = "0.2.32"
		var versionDatos = 1
		var enviarLog = 1
		var logNfcStr = ""
		var hashId = ""
		var tipoRecarga = "pro"
		var entradaExcepcional: Boolean = false
		var usuarioActual: TS_Usuarios? = null
		var totalSesion = 0
		/**
		 * This is preformatted text with a comma decimal and a euro sign, unlike the integer
		 * totalSesion.
		 */
		var totalSesionOnline: String = "0,00€"
		var credencialesLogin: Login? = null
		var perfilActual: TS_Perfil? = null
		var anulacionesSesion: Int = 0
		@SuppressLint("StaticFieldLeak")
		lateinit var encryptedSharedPref: SharedPreferences
		/**
		 * Checked on each read through the property reference. Reading encryptedSharedPref before
		 * it is assigned throws UninitializedPropertyAccessException, so test this first.
		 */
		val encryptedSharedPrefCreada: Boolean get() = ::encryptedSharedPref.isInitialized
		@SuppressLint("StaticFieldLeak")
		lateinit var encryShPrefOperaciones: SharedPreferences
		/**
		 * Unlike the other preference handles, this one is nullable, so callers must handle null.
		 */
		var encryShPrefDNI: SharedPreferences? = null
		@SuppressLint("StaticFieldLeak")
		lateinit var encryShPrefLog: SharedPreferences
		@SuppressLint("StaticFieldLeak")
		lateinit var encryShPrefNotificaciones: SharedPreferences
		@SuppressLint("StaticFieldLeak")
		lateinit var encryShPrefTokenPar: SharedPreferences

		var broadcastConexionActivo = false
		var todosVendidos = false
		var saldoUsuario = 0
		var IdDatosDispositivo = 0
		var idInstalacionApp = 0
		var ultimoTokenBillete: TS_TokenBillete? = null
		var ultimoTokenSaldo: TS_TokenSaldo? = null
		var numNotificaciones = 0
		/**
		 * This is lateinit with no matching check shown, so any access before assignment throws.
		 */
		lateinit var listaTokenPar: ArrayList<TS_TokenPar>
		var billetesSession = 0
		var listaBilletesSession: MutableList<Billete> = ArrayList()
		var listaBilletesSessionOnline: MutableList<TS_Movimiento> = ArrayList()
		var urlContacto = "https://sede.example/"
		var urlsContactoValidas: List<String> = ArrayList()
	}
}
