/*
 * Shows a camera preview that scans a QR code, checking camera permission each time the screen
 * resumes and starting the scan once it is granted. The view model's state drives the torch
 * through QrScanController and shows a no-permission panel with a shortcut to settings. A scanned
 * value or the back button closes the screen by popping the navigation back stack, or by finishing
 * the host activity with the barcode as its result.
 */
package cz.symerex.symerex.qrscanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.navigation.fragment.findNavController
import com.russhwolf.settings.ExperimentalSettingsApi
import cz.symerex.symerex.BuildConfig
import cz.symerex.symerex.NativeComponentsActivity
import cz.symerex.symerex.R
import cz.symerex.symerex.common.ui.BaseBindingFragment
import cz.symerex.symerex.databinding.FragmentQrScannerBinding
import cz.symerex.symerex.qrscanner.vm.QrScannerViewModel
import kotlinx.coroutines.flow.map
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

@ExperimentalSettingsApi
class QrScannerFragment : BaseBindingFragment<FragmentQrScannerBinding>() {

    @LayoutRes
    override fun getLayoutRes() = R.layout.fragment_qr_scanner

    private val vm: QrScannerViewModel by viewModel()

    private val qrScanController: QrScanController by inject()

    /**
     * Registered when the fragment is constructed; a grant starts scanning, and a refusal is
     * recorded in the view model.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            initQrScan()
        } else {
            vm.onDenyPermissions()
        }
    }

    override fun FragmentQrScannerBinding.onCreateView(savedInstanceState: Bundle?) {
        btnBack.setOnClickListener { onFinish() }
        btnFlash.setOnClickListener { vm.onTorchInteraction() }
        btnSettings.setOnClickListener { openSettingsActivity() }
        observeState()
    }

    private fun FragmentQrScannerBinding.observeState() {
        collect(vm.state.map { it.isTorchOn }) { isTorchOn ->
            qrScanController.setTorch(isTorchOn)
        }
        // After a denial the flash button is hidden and the panel explaining how to grant
        // permission is shown instead.
        collect(vm.state.map { it.hasBeenPermissionsDenied }) { hasBeenPermissionsDenied ->
            layoutNoPermissions.isVisible = hasBeenPermissionsDenied
            btnFlash.isVisible = !hasBeenPermissionsDenied
        }
    }

    override fun onResume() {
        super.onResume()
        checkPermissions()
    }

    override fun onPause() {
        super.onPause()
        // The allowed state is restored through the view model on every pause, before the
        // permission check runs again in onResume.
        vm.onAllowPermissions()
    }

    private fun checkPermissions() {
        // Checked in order: if already granted, scanning starts; if the system advises a
        // rationale, permission is requested; otherwise it is requested only when no denial has
        // been recorded, so nothing happens on resume after a recorded refusal.
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                vm.onAllowPermissions()
                initQrScan()
            }
            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) -> {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            !vm.hasBeenPermissionsDenied() -> {
                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    private fun initQrScan() {
        // The controller ties the camera to the view lifecycle and passes each decoded barcode to
        // the callback, which closes the screen.
        qrScanController.initializeQrScan(viewLifecycleOwner, requireContext(), binding.previewView) { barcode ->
            onFinish(barcode)
        }
    }

    private fun onFinish(barcode: String? = null) {
        // popBackStack returns false when nothing can be popped; only then is the activity
        // finished. A result is set only when a barcode exists, so the back button finishes
        // without one.
        if (findNavController().popBackStack().not()) {
            barcode?.let {
                requireActivity().setResult(
                    Activity.RESULT_OK,
                    Intent().apply {
                        putExtra(NativeComponentsActivity.BARCODE_RESULT_ARG, barcode)
                        putExtra(NativeComponentsActivity.COMPONENT_ARG, NativeComponentsActivity.Companion.Component.QrScanner.toString())
                    }
                )
            }
            requireActivity().finish()
        }
    }

    private fun openSettingsActivity() {
        // Opens this app's system details page, where the user can grant camera permission by
        // hand.
        val settingsIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
            Uri.fromParts("package", BuildConfig.APPLICATION_ID, null)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        requireActivity().startActivity(settingsIntent)
    }
}
