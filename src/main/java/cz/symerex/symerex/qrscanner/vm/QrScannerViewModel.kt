/*
 * Keeps the scanner's torch and permission-denied flags in one immutable state, which each event
 * replaces with a copy. Each flash action flips the torch, and the permission answers set or clear
 * the denial.
 */
package cz.symerex.symerex.qrscanner.vm

import cz.symerex.symerex.common.vm.BaseStateViewModel
import cz.symerex.symerex.common.vm.VmState

class QrScannerViewModel : BaseStateViewModel<QrScannerViewModel.State>(State()) {

    data class State(
        val isTorchOn: Boolean = false,
        val hasBeenPermissionsDenied: Boolean = false,
    ) : VmState

    fun onTorchInteraction() = update { copy(isTorchOn = !isTorchOn) }

    fun onAllowPermissions() = update { copy(hasBeenPermissionsDenied = false) }

    fun onDenyPermissions() = update { copy(hasBeenPermissionsDenied = true) }

    fun hasBeenPermissionsDenied() = lastState().hasBeenPermissionsDenied
}
