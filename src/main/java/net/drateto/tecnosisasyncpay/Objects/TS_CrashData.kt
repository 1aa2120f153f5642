/*
 * Holds a title, an error text and a Long timestamp in mutable, Java-Serializable fields.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

class TS_CrashData (
    var titulo: String,
    var error: String,
    var fecha: Long
): Serializable
