/*
 * States of the stored session: unread, present or absent.
 */
package cz.symerex.symerex

sealed class AuthSessionStatus {
    /** The stored session has not been read yet. */
    object Unknown : AuthSessionStatus()
    object SignedIn : AuthSessionStatus()
    object SignedOut : AuthSessionStatus()
}
