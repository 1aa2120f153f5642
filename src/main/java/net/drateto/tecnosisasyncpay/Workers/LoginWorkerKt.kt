@file:JvmName("LoginWorkerKt")

package net.drateto.tecnosisasyncpay.Workers

/**
 * File-level private, so it is visible only inside this file.
 */
private const val TAG = "LoginWorker"
