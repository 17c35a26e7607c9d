/*
 * Holds a QR payload string as a serializable JSON object.
 */
package cz.symerex.symerex

import kotlinx.serialization.Serializable

@Serializable
data class QrResultJsonData(val data: String)
