/*
 * Holds two token strings together as one serializable pair.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.io.Serializable

class TS_TokenPar(var tokenSdo: String, var tokenBil: String) : Serializable {
}
