/*
 * Hosts native screens inside a navigation host. A caller builds the launch intent with
 * getStartIntent, which stores the chosen component's enum name as an extra. onCreate reads that
 * name back, turns it into the enum and makes the matching fragment the graph's start destination.
 * The layout must be set before the graph is touched, because the nav host fragment comes from it.
 */
package cz.symerex.symerex

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.NavHostFragment
import cz.symerex.symerex.databinding.ActivityNativeComponentsBinding

class NativeComponentsActivity : AppCompatActivity() {
    /**
     * The nav host is looked up again on every access, so this only works after the layout has
     * been inflated.
     */
    private val navController
        get() = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataBindingUtil.setContentView<ActivityNativeComponentsBinding>(this, R.layout.activity_native_components)
        // A missing extra falls back to QrScanner, but an unknown name makes valueOf throw
        // IllegalArgumentException.
        val component = intent.getStringExtra(COMPONENT_ARG)
            ?.let { Component.valueOf(it) }
            ?: Component.QrScanner

        when (component) {
            Component.QrScanner -> setStartDestination(R.id.qrScannerFragment)
        }
    }

    private fun setStartDestination(id: Int) {
        navController.apply {
            val graph = graph
            // Changing the start destination does nothing by itself; setGraph applies it so
            // navigation begins at the new screen.
            graph.setStartDestination(id)
            setGraph(graph)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    companion object {
        const val COMPONENT_ARG = "component_arg"
        const val BARCODE_RESULT_ARG = "barcode_result_arg"

        fun getStartIntent(context: Context, component: Component) =
            Intent(context, NativeComponentsActivity::class.java).apply {
                // The enum's toString is its name, such as "QrScanner", which onCreate turns back
                // into the enum with valueOf.
                putExtra(COMPONENT_ARG, component.toString())
            }

        enum class Component {
            QrScanner
        }
    }
}
