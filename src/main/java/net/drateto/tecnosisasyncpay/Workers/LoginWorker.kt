/*
 * Runs as a WorkManager worker that blocks on a Volley RequestFuture for a GET string response. On
 * success it returns the body as "jsonData" in the output Data. Interruption, a request error or a
 * wait longer than 60 seconds each end in Result.failure() with no output.
 */
package net.drateto.tecnosisasyncpay.Workers

import android.content.Context

import androidx.work.Data
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.android.volley.toolbox.StringRequest

import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

private const val TAG = "LoginWorker"

class LoginWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val future = RequestFuture.newFuture<String>()

        // The future is passed as both the success and the error listener, so a Volley error comes
        // back from get() as an ExecutionException.
        val request = StringRequest(Request.Method.GET, "url",future,future)

        return try {
            // Blocking here is acceptable because Worker.doWork runs on a background thread, not
            // the main thread.
            val response = future.get(60L, TimeUnit.SECONDS)  // Espera la respuesta
            val outputData = Data.Builder()
                .putString("jsonData", response)
                .build()
            Result.success(outputData) // Devuelve SUCCESS
        } catch (e: InterruptedException) {
            Result.failure()
        } catch (e: ExecutionException) {
            Result.failure()
        } catch (e: TimeoutException) {
            Result.failure()
        }
    }
}
