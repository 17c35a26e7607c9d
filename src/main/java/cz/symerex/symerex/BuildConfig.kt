/*
 * Fixed build constants: the debug flag and the application id.
 */
package cz.symerex.symerex

/**
 * What an Android build generates from the build type; this Maven build makes a debug build.
 */
object BuildConfig {
    const val DEBUG = true
    const val APPLICATION_ID = "cz.symerex.symerex"
}
