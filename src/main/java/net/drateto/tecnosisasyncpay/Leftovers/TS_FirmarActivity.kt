/*
 * Provides a Compose signature surface: the activity's content is PonerFirma, which keeps each
 * finger stroke as a list of points in remembered state. A drag start opens a new stroke, each
 * drag event appends the pointer position to the last stroke, and the canvas redraws all strokes
 * as black line segments. The strokes live only in composition state, and nothing here saves or
 * returns them.
 */
package net.drateto.tecnosisasyncpay.Leftovers

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Activity para realizar las firmas
 */

class TS_FirmarActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            PonerFirma()
        }

    }

}

/**
 * Superficie de firma: cada trazo del dedo se guarda y se dibuja sobre el lienzo.
 */
@Composable
fun PonerFirma() {
    // Strokes are immutable lists, so onDrag swaps in a new last element; that replacement is what
    // makes the state list trigger a redraw.
    val trazos = remember { mutableStateListOf<List<Offset>>() }
    Canvas(modifier = Modifier
        .fillMaxSize()
        .background(Color.White)
        .pointerInput(Unit) {
            // onDrag relies on onDragStart having already added a stroke, which keeps lastIndex
            // valid.
            detectDragGestures(
                onDragStart = { inicio -> trazos.add(listOf(inicio)) },
                onDrag = { cambio, _ -> trazos[trazos.lastIndex] = trazos.last() + cambio.position }
            )
        }) {
        for (trazo in trazos) {
            // Starting at 1 joins consecutive points, so 3 points give 2 segments and a
            // single-point stroke draws nothing.
            for (i in 1 until trazo.size) {
                drawLine(Color.Black, trazo[i - 1], trazo[i], strokeWidth = 8f, cap = StrokeCap.Round)
            }
        }
    }
}
