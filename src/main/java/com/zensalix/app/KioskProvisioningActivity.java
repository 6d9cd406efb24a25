package com.zensalix.app;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;

/**
 * Trampoline activity for Device-Owner provisioning.
 *
 * For GET_PROVISIONING_MODE it answers with
 * PROVISIONING_MODE_FULLY_MANAGED_DEVICE; any other action just gets
 * RESULT_OK.
 */
public class KioskProvisioningActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        String action = in != null ? in.getAction() : null;
        if (DevicePolicyManager.ACTION_GET_PROVISIONING_MODE.equals(action)) {
            Intent result = new Intent();
            result.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE,
                DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
            setResult(RESULT_OK, result);
        } else {
            // Any other action — just signal success.
            setResult(RESULT_OK);
        }
        finish();
    }
}
