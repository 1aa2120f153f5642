// Stand-in for the part of navigation-ui-ktx 2.7 that the payment module calls. Maven Central serves
// navigation-ui-ktx only up to 2.3.4, whose extension calls a NavigationUI method that navigation-ui
// 2.7 no longer has; this one hands the work to navigation-ui 2.7's NavigationUI.
package androidx.navigation.ui

import androidx.navigation.NavController
import com.google.android.material.navigation.NavigationBarView

/** The bar navigates to the destination whose id its tapped item has, and shows the current one selected. */
fun NavigationBarView.setupWithNavController(navController: NavController) {
    NavigationUI.setupWithNavController(this, navController)
}
