/*
 * Lists the permission kinds the app tells apart: camera and contacts.
 */
package cz.symerex.symerex

enum class PermissionTypes {
    CAMERA, CONTACTS
}
