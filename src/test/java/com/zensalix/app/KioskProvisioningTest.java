/*
 * Checks the manifest wiring and the results that managed device provisioning relies on. Each
 * provisioning action resolves within this app to KioskProvisioningActivity, which is exported and
 * guarded by BIND_DEVICE_ADMIN. That activity sets its result and finishes during onCreate. The
 * admin receiver's declaration also parses into a DeviceAdminInfo for KioskAdminReceiver.
 */
package com.zensalix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KioskProvisioningTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the activity the provisioning flow resolves for an action, as the flow does. */
    private ShadowActivity provision(String action) {
        // setPackage limits resolution to this app's own activities.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        assertEquals(KioskProvisioningActivity.class.getName(), resolved.activityInfo.name);
        assertEquals(Manifest.permission.BIND_DEVICE_ADMIN, resolved.activityInfo.permission);
        assertTrue(resolved.activityInfo.exported);
        // Only create() runs, so the activity must already be finishing there, having set its
        // result inside onCreate.
        Activity activity = Robolectric.buildActivity(KioskProvisioningActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity);
    }

    @Test
    public void provisioningModeIsFullyManagedAndOtherActionsSucceed() {
        ShadowActivity mode = provision(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE);
        assertEquals(Activity.RESULT_OK, mode.getResultCode());
        // The -1 default makes a missing EXTRA_PROVISIONING_MODE fail the assertion.
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                mode.getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));

        ShadowActivity compliance = provision(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE);
        assertEquals(Activity.RESULT_OK, compliance.getResultCode());
        // The policy-compliance action returns RESULT_OK with no result intent.
        assertNull(compliance.getResultIntent());
    }

    @Test
    public void adminReceiverDeclarationIsWhatThePolicyManagerReads() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // GET_META_DATA is needed because DeviceAdminInfo reads the receiver's device-admin
        // meta-data. Its constructor throws if that meta-data is missing or cannot be parsed.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);
        assertEquals(1, receivers.size());
        DeviceAdminInfo admin = new DeviceAdminInfo(app, receivers.get(0));
        assertEquals(KioskAdminReceiver.class.getName(), admin.getReceiverName());
    }
}
