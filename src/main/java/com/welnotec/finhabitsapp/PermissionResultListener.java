/*
 * Receives the outcome of a runtime permission request, identified by request code.
 */
package com.welnotec.finhabitsapp;

interface PermissionResultListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
