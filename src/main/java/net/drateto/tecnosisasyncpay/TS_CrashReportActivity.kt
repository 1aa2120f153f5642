/*
 * Lists the crash records saved under "CrashData" in the app's encrypted preferences, using
 * CrashReportAdapter. The adapter and the click listener are attached only when at least one
 * record exists. Tapping a row in range disables the list for one second, which absorbs repeated
 * taps.
 */
package net.drateto.tecnosisasyncpay

import android.os.Bundle
import android.os.Handler
import android.widget.AdapterView
import android.widget.ListView

import androidx.appcompat.app.AppCompatActivity

import net.drateto.tecnosisasyncpay.Objects.CrashReportAdapter
import net.drateto.tecnosisasyncpay.Objects.TS_CrashData
import net.drateto.tecnosisasyncpay.Objects.TS_Util

class TS_CrashReportActivity : AppCompatActivity() {
    lateinit var lvCrashReport: ListView
    private lateinit var crashAdapter: CrashReportAdapter
    private var listaBandicoots:List<TS_CrashData> = arrayListOf()
    private var ultimoId=0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ts_activity_crash_report)

        // Inicializar el ControlExcepciones
        TS_Util.ControlarExcepcionesDesconocidas(applicationContext)
        this.setTitle("Reporte Errores Graves")

        ultimoId = 0
        InicializarVariables()
        //Obtenemos los bandicoots guardados
        listaBandicoots = TS_Util.getList<TS_CrashData>(TS_GlobalAplication.encryptedSharedPref,"CrashData")
        // When the list is empty, no adapter is attached and the list view shows nothing.
        if(listaBandicoots.isNotEmpty()) {
            crashAdapter = CrashReportAdapter(applicationContext, listaBandicoots)
            lvCrashReport.setAdapter(crashAdapter)
            crashAdapter.notifyDataSetChanged()
            lvCrashReport.onItemClickListener = AdapterView.OnItemClickListener {parent,view,position,id->
                if (id > -1 && listaBandicoots.size != 0 && listaBandicoots.size > position) {
                    var arcData = listaBandicoots[position]


                    lvCrashReport.isEnabled = false
                    // Handler() binds to the looper of the click callback's thread, the main
                    // thread, so re-enabling the view after 1000 ms happens on the UI thread.
                    Handler().postDelayed({
                        // This method will be executed once the timer is over
                        lvCrashReport.isEnabled = true
                    }, 1000)
                }
            }

        }
    }
    fun InicializarVariables(){
        lvCrashReport = findViewById(R.id.TS_lvCrashReport)
    }
}
