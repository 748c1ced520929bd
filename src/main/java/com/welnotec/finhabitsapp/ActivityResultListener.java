/*
 * Contract for receiving activity results that the host activity forwards.
 */
package com.welnotec.finhabitsapp;

import android.content.Intent;

interface ActivityResultListener {
    void onActivityResult(final int requestCode, final int resultCode, final Intent data);
}
