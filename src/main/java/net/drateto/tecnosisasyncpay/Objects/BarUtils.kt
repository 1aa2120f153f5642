/*
 * Paints the status bar area with a solid color. It makes the real bar transparent, lets content
 * draw under it, and places a colored placeholder view where the bar sits. AjustarStatusBar runs
 * both steps in order. First, setStatusBarColor adds or reuses a view tagged TAG_STATUS_BAR, sized
 * by getStatusBarHeight. Then, on API 35 and later, setStatusBarColora installs an insets listener
 * that sets margins, bottom padding and a second tagged placeholder from live insets; on older
 * versions it only sets the window color. The tags let repeated calls find and update existing
 * placeholders instead of stacking new ones.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import net.drateto.tecnosisasyncpay.R
import kotlin.math.max

object BarUtils {
    private const val TAG_STATUS_BAR = "TAG_STATUS_BAR"
    private const val TAG_INSETS_STATUS_BAR = "TAG_INSETS_STATUS_BAR"
    /**
     * The activity must be an AppCompatActivity, or the cast throws ClassCastException; view is
     * the layout that receives the insets listener.
     */
    fun AjustarStatusBar(activity: Activity, color: Int, view: View) {
        setStatusBarColor(activity, color)
        setStatusBarColora(
            activity.window.context,
            activity as AppCompatActivity,
            view,
            activity.window
        )
    }

    fun setStatusBarColor(activity: Activity, statusColor: Int): View {
        return setStatusBarColor(activity, statusColor, false)
    }

    fun setStatusBarColor(
        activity: Activity,
        statusColor: Int,
        isDecor: Boolean
    ): View {
        // The window is made transparent and fullscreen-laid-out before the placeholder is added,
        // so the colored view shows through where the real bar used to paint.
        transparentStatusBar(activity.window)
        return applyStatusBarColor(activity.window, statusColor, isDecor)
    }

    fun transparentStatusBar(window: Window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // OR-ing keeps any visibility flags already set on the decor view, while LAYOUT_FULLSCREEN
        // with LAYOUT_STABLE lets content extend under the status bar.
        var systemUiVisibility = window.decorView.systemUiVisibility
        systemUiVisibility =
            systemUiVisibility or (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.decorView.systemUiVisibility = systemUiVisibility
        window.statusBarColor = Color.TRANSPARENT
    }

    private fun applyStatusBarColor(window: Window, color: Int, isDecor: Boolean): View {
        // With isDecor false the placeholder goes into the content frame; with true it goes on the
        // decor view itself.
        val parent: ViewGroup =
            if (isDecor) window.decorView as ViewGroup else window.findViewById<View>(
                android.R.id.content
            ) as ViewGroup
        // A placeholder from an earlier call is made visible again and recolored, so repeated
        // calls never add a second view to the same parent.
        val fakeStatusBarView = parent.findViewWithTag<View>(TAG_STATUS_BAR)
        if (fakeStatusBarView != null) {
            if (fakeStatusBarView.visibility == View.GONE) {
                fakeStatusBarView.visibility = View.VISIBLE
            }
            fakeStatusBarView.setBackgroundColor(color)
            return fakeStatusBarView
        } else {
            val statusBarView = createStatusBarView(window.context, color)
            parent.addView(statusBarView)
            return statusBarView
        }
    }

    private fun createStatusBarView(context: Context, color: Int): View {
        val statusBarView = View(context)
        statusBarView.layoutParams =
            ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, getStatusBarHeight(context))
        statusBarView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.TS_CTdarkgreen
            )
        )
        statusBarView.tag = TAG_STATUS_BAR
        return statusBarView
    }

    fun getStatusBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        // The platform dimen is looked up by name; if the lookup returns id 0,
        // getDimensionPixelSize throws Resources.NotFoundException.
        return resources.getDimensionPixelSize(resourceId)
    }

    fun setStatusBarColora(
        ctx: Context,
        activity: AppCompatActivity,
        rootLayout: View,
        window: Window
    ) {
        // On API 35 and later everything is recomputed from the insets on each dispatch; older
        // versions just tint the system-drawn bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(
                rootLayout
            ) { v: View, windowInsets: WindowInsetsCompat ->
                val insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
                // Read before the layout changes below, so the placeholder height equals the
                // status bar inset, for example 63 px.
                val paddingTop = insets.top
                // Apply the status bar insets as top and bottom margins of the view.
                v.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                    topMargin = insets.top
                    bottomMargin = insets.bottom
                }
                // Check if the keyboard overlaps with content and adjust accordingly
                val systemBarsInsets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())

                // The larger of the navigation area and the keyboard wins. With a 48 px navigation
                // bar and a hidden keyboard the padding is 48; with a 300 px keyboard open it is
                // 300.
                val bottomPadding = max(systemBarsInsets.bottom, imeInsets.bottom)

                v.setPadding(0, 0, 0, bottomPadding)

                // This runs on every insets dispatch, so a tagged placeholder already added to the
                // content is reused and only its height is updated.
                val existingFake = window.decorView.findViewWithTag<View>(TAG_INSETS_STATUS_BAR)
                if (existingFake != null) {
                    existingFake.updateLayoutParams { height = paddingTop }
                } else {
                    val statusBarFake = View(ctx)
                    statusBarFake.layoutParams =
                        ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, paddingTop)
                    statusBarFake.setBackgroundColor(
                        ContextCompat.getColor(
                            ctx,
                            R.color.TS_CTdarkgreen
                        )
                    )
                    statusBarFake.tag = TAG_INSETS_STATUS_BAR
                    // addContentView adds the view to the activity's content frame, on top of the
                    // existing layout.
                    activity.addContentView(statusBarFake, statusBarFake.layoutParams)
                }

                // Set white icons in status bar
                val insetsController = window.insetsController
                // A value of 0 with this mask clears only the light-status-bar bit and leaves the
                // other appearance bits as they were.
                if (insetsController != null) {
                    insetsController.setSystemBarsAppearance(
                        0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                    )
                }
                // Return CONSUMED so the window insets don't keep passing
                // down to descendant views.
                WindowInsetsCompat.CONSUMED
            }
        } else {
            // This overwrites the transparent color that transparentStatusBar set earlier; no
            // listener, margins or second placeholder are installed on this path.
            window.statusBarColor = ContextCompat.getColor(ctx, R.color.TS_CTdarkgreen)
        }
    }
}
