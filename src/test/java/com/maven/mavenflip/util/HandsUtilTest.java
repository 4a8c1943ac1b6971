/*
 * Checks the location permission flow. Opening the publication list shows a rationale dialog whose
 * positive button leads to a runtime permission request. GPSUtil's handling of the answer then
 * decides whether the app asks again. A denial with no rationale shown stops later asking, while a
 * denial with a rationale, or a grant, leaves the choice open.
 */
package com.maven.mavenflip.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.maven.mavenflip.IssueDetailActivityTest;
import com.maven.mavenflip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HandsUtilTest {

    /**
     * Results for a two-permission request, both denied.
     */
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void theListAsksWithARationaleAndADenialWithoutRationaleStopsAsking() throws Exception {
        IssueDetailActivityTest.load(); // with free storage, the automatic download asks nothing
        ListPublishActivity list = Robolectric.buildActivity(ListPublishActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.gps_title_request), shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains(list.getString(R.string.app_name)));

        // Accepting the rationale issues the real request, which becomes visible after the main
        // looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(list).getLastRequestedPermission();
        assertEquals(GPSUtil.REQUEST_GPS_CODE, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // With no rationale flag set on the package manager, this denial is treated as final.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, DENIED);
        assertFalse(GPSUtil.shouldAskPermission(list));
        ShadowAlertDialog.reset();
        // A second list screen must now open without showing any dialog.
        Robolectric.buildActivity(ListPublishActivity.class).setup();
        assertNull("denied forever: no more asking", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aDenialWithRationaleOrAGrantKeepsTheChoiceOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // Empty arrays, as for an interrupted request, return false.
        assertFalse("an interrupted request", GPSUtil.onRequestPermissionResult(activity, new String[0], new int[0]));
        // With the rationale flag set, the same denial stays temporary, so shouldAskPermission
        // remains true.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        assertFalse(GPSUtil.onRequestPermissionResult(activity, permissions, DENIED));
        assertTrue(GPSUtil.shouldAskPermission(activity));

        shadowOf(activity.getApplication()).grantPermissions(permissions);
        // Once granted, results of all zeros (PERMISSION_GRANTED) return true, and starting the
        // GPS service shows no dialog.
        assertTrue(GPSUtil.onRequestPermissionResult(activity, permissions, new int[]{0, 0}));
        HandsUtil.startGPSService(activity);
        assertNull("already granted: nothing to ask", ShadowAlertDialog.getLatestAlertDialog());
    }
}
