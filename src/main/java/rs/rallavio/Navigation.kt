/*
 * Declares a navigation graph with one destination, the "select" route, which is also where it
 * starts; that screen passes a chosen SWF Uri straight to the caller's openSwf callback.
 */
package rs.rallavio

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun RallavioNavHost(
    navController: NavHostController = rememberNavController(),
    openSwf: (Uri) -> Unit,
) {
    NavHost(
        navController = navController,
        startDestination = "select",
    ) {
        composable("select") {
            SelectSwfRoute(openSwf = openSwf)
        }
    }
}
