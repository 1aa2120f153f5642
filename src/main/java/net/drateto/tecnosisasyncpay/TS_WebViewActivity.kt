package net.drateto.tecnosisasyncpay

var id: String = ""
var cantidad: Int = 0
var mensajeProcedimiento : String = ""
var fechaInicioPeticion : Long = 0
var numeroDocumetoAda : String = ""
