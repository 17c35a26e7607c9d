/*
 * Configures Koin dependency injection when the app process starts. A shared module supplies one
 * platform settings store, a flow-based view of that same store and the main activity's view
 * model. These are loaded together with the scanner and payment modules, so any of them can
 * resolve the shared settings.
 */
package cz.symerex.symerex

import android.app.Application
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.Settings
import com.russhwolf.settings.coroutines.FlowSettings
import com.russhwolf.settings.coroutines.toFlowSettings
import cz.symerex.symerex.googlepay.paymentModule
import cz.symerex.symerex.qrscanner.scannerModule
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.experimental.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.dsl.module

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Koin has to be running before any activity or view model asks it for dependencies.
        initKoin()
    }

    private val commonModule = module {
        // Registered as a single instance, so every consumer and the flow wrapper share the same
        // store.
        single<Settings> { Settings() }
        // The platform settings are expected to be observable so they can be exposed as flows
        single<FlowSettings> { (get<Settings>() as ObservableSettings).toFlowSettings() }
        // Lets MainActivityViewModel be obtained through Koin instead of being built by hand.
        viewModel<MainActivityViewModel>()
    }

    private fun initKoin() {
        startKoin {
            // Gives module definitions access to the application context.
            androidContext(this@MainApplication)

            modules(
                commonModule,
                scannerModule,
                paymentModule
            )
        }
    }
}
