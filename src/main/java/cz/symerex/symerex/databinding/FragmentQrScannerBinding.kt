/*
 * Gives typed access to the QR scanner layout's back, flash and settings buttons, its
 * no-permissions panel and its camera preview. Each is found by id once, when the binding is
 * built, so the root passed in must already contain them.
 */
package cz.symerex.symerex.databinding

import android.view.View
import android.widget.Button
import androidx.camera.view.PreviewView
import androidx.databinding.DataBindingComponent
import cz.symerex.symerex.R

/**
 * The binding of fragment_qr_scanner, in place of the one the data-binding compiler makes.
 */
class FragmentQrScannerBinding(component: DataBindingComponent?, root: View) : ViewIdBinding(component, root) {
    val btnBack: Button = root.findViewById(R.id.btnBack)
    val btnFlash: Button = root.findViewById(R.id.btnFlash)
    val btnSettings: Button = root.findViewById(R.id.btnSettings)
    val layoutNoPermissions: View = root.findViewById(R.id.layoutNoPermissions)
    val previewView: PreviewView = root.findViewById(R.id.previewView)
}
