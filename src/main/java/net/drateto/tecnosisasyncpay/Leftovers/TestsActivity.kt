/*
 * Shows a Compose drawing surface inside a classic layout: touches on a dark full-screen box are
 * drawn as red dots and lines into an off-screen bitmap, which an Image then paints. All state
 * lives in remembered values. The pointer handler writes into the bitmap through a Canvas and into
 * a map of touched offsets, and the Box displays that same bitmap through a BitmapPainter.
 */
package net.drateto.tecnosisasyncpay.Leftovers

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.forEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import net.drateto.tecnosisasyncpay.R

class TestsActivity : Activity() {
    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tests)

        findViewById<ComposeView>(R.id.firmaCompose).apply {
            // The composition is disposed when the view tree's lifecycle is destroyed, rather than
            // when the view is detached from its window.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                // Maps Offsets to flags; a repeated Offset keeps a single entry whose flag is the
                // one written last.
                val touchPoint =  remember { mutableStateOf(mutableMapOf<Offset,Boolean>()) }
                val touchFalse =  remember { mutableStateOf(false) }
                val modifier   =  remember { mutableStateOf(Modifier.wrapContentSize(unbounded = true)) }
                // Wraps the touchFalse state object itself, so writing img.value.value changes
                // touchFalse.
                val img =  remember { mutableStateOf(touchFalse)}
                var aux =  remember { mutableStateOf(0)}
                // A remembered 100x200 pixel ARGB bitmap; anything drawn outside that area is not
                // kept.
                val imageBitmap = remember { mutableStateOf(Bitmap.createBitmap(100,200, Bitmap.Config.ARGB_8888)) }
                // The Canvas is rebuilt on each recomposition but always targets the remembered
                // bitmap, so strokes from earlier passes remain.
                val canvas           = Canvas(imageBitmap.value.asImageBitmap())
                val absCoordinateOrigin = IntOffset(0,0)
                val paint = Paint().apply{
                    color = Color.Red
                    strokeWidth = 15f
                }
                val touchPadding = Modifier
                    .background(Color(0xFF101010))
                    .fillMaxSize()
                    .pointerInput(Unit) {
                    // Each gesture loops over pointer events on the Main pass until no pointer is
                    // pressed, and then the next gesture starts.
                    forEachGesture {
                        val pass = PointerEventPass.Main
                        awaitPointerEventScope {
                            do {
                                val event = awaitPointerEvent(pass)
                                for(change in event.changes) {

                                    if (change.pressed == true) {
                                        // Pressed changes are consumed, so other handlers reading
                                        // this event see them as already used.
                                        change.consume()
                                        // For a move from (10,10) to (14,13), this stores key
                                        // (-4,-3) as false and key (14,13) as true; every pressed
                                        // event adds keys, so the map only grows.
                                        touchPoint.value[(change.previousPosition -change.position)] = false
                                        touchPoint.value[(change.position)] = true
                                        aux.value++
                                        for((coord, touched) in touchPoint.value){
                                            // Circles have a radius of 4.5 px and are filled with
                                            // the default paint style; lines use the 15 px stroke
                                            // width.
                                            canvas.drawCircle(change.position,4.5f,paint)
                                            canvas.drawCircle(coord,4.5f,paint)
                                            canvas.drawLine(change.position,(change.position - change.previousPosition),paint)
                                            canvas.drawLine(coord,(coord - change.previousPosition),paint)
                                        }
                                        img.value.value = false
                                    }
                                }
                            } while (event.changes.any { it.pressed })
                        }
                    }
                }
                // Paints the whole bitmap from its top-left corner at its own pixel size.
                val bitmapAsPainter = BitmapPainter(imageBitmap.value.asImageBitmap()
                                                                    ,absCoordinateOrigin
                                                                    ,IntSize(imageBitmap.value.width, imageBitmap.value.height)
                                                                 )
                // The pointer handler and dark background fill the screen. The later background
                // 0x000000 has zero alpha as ARGB, so it draws nothing, and a 2 dp padding then
                // surrounds the centred image.
                Box(modifier = modifier.value.then(touchPadding)
                                                 .background(Color(0x000000)).padding(2.dp),
                    contentAlignment = Alignment.Center

                ){
                    Image(painter = bitmapAsPainter,contentDescription = "asdsa")
                }

            } }
    }
}
