/*
 * Binds QrScanController to a new QrScanControllerImpl per request and registers
 * QrScannerViewModel as a Koin view model.
 */
package cz.symerex.symerex.qrscanner

import com.russhwolf.settings.ExperimentalSettingsApi
import cz.symerex.symerex.qrscanner.vm.QrScannerViewModel
import org.koin.androidx.experimental.dsl.viewModel
import org.koin.dsl.module

@ExperimentalSettingsApi
val scannerModule =
    module {
        factory<QrScanController> { QrScanControllerImpl() }
        viewModel<QrScannerViewModel>()
    }
