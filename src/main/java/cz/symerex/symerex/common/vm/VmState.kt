package cz.symerex.symerex.common.vm

/**
 * Marker interface for ViewModel state holders
 */
interface VmState
