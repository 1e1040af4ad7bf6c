/*
 * Robolectric tests for the report form against the stub server, checking what the stub recorded
 * in stub.problems. The photo test registers a camera activity with a capture intent filter and
 * grants the camera permission, writes a JPEG into the file the form passes as EXTRA_OUTPUT,
 * recreates the activity while the capture is pending and delivers the result to the new instance
 * before sending. Another test checks that a report is sent with the account stored for this
 * device, and the last that validation blocks a form missing its description or its recipient.
 */
package com.fendalia.myproblem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

public class ProblemPostActivityTest extends StubServerTest {

    @Test
    public void reportsAnAnonymousProblemWithAPhoto() throws Exception {
        ActivityController<ProblemPostActivity> controller = Robolectric.buildActivity(ProblemPostActivity.class).setup();
        Activity activity = controller.get();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering the component with an ACTION_IMAGE_CAPTURE filter in the default category
        // lets the capture intent resolve in the shadow package manager.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        EditText description = activity.findViewById(R.id.etDescription);
        description.setText("Fuite d'eau au 2e étage");
        ((RadioGroup) activity.findViewById(R.id.rgDestinataire)).check(R.id.rbRH);
        ((Switch) activity.findViewById(R.id.switchAnonyme)).setChecked(true);

        activity.findViewById(R.id.btnCapturePhoto).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera writes its picture into the file behind EXTRA_OUTPUT
        File[] photos = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, photos.length);
        try (FileOutputStream out = new FileOutputStream(photos[0])) {
            // Writes a 2048×1536 JPEG at quality 90 into that file, as a camera would.
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The screen is recreated (rotation) while the camera is in front
        activity = controller.recreate().get();
        // The result goes to the recreated instance, so the form must have kept the photo path
        // across recreation.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        activity.findViewById(R.id.btnEnvoyer).performClick();
        EditText form = activity.findViewById(R.id.etDescription);
        // Waits until the stub has recorded the problem and the form has cleared its description,
        // which marks a finished send.
        waitFor(() -> !stub.problems.isEmpty() && form.getText().length() == 0);

        Map<String, Object> problem = stub.problems.get(0);
        assertEquals("Fuite d'eau au 2e étage", problem.get("description"));
        assertEquals("rh", problem.get("department"));
        // The anonymous switch arrives as the integer 1, the rbRH choice as slug "rh", the photo
        // as the first attachment, and the recipient group is cleared to -1 after sending.
        assertEquals(1, problem.get("is_anonymous"));
        List<?> attachments = (List<?>) problem.get("attachments");
        assertEquals("photo", ((Map<?, ?>) attachments.get(0)).get("type"));
        assertEquals(-1, ((RadioGroup) activity.findViewById(R.id.rgDestinataire)).getCheckedRadioButtonId());
    }

    @Test
    public void sendsTheReportWithTheAccountSetForThisDevice() throws Exception {
        // The report account is stored before the activity starts; the stub records its user part
        // as created_by.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyProblemPrefs", Context.MODE_PRIVATE).edit()
                .putString(ServerConfig.KEY_REPORT_ACCOUNT, "admin:secret").commit();
        Activity activity = Robolectric.setupActivity(ProblemPostActivity.class);
        ((EditText) activity.findViewById(R.id.etDescription)).setText("Ampoule grillée");
        ((RadioGroup) activity.findViewById(R.id.rgDestinataire)).check(R.id.rbMaintenance);

        activity.findViewById(R.id.btnEnvoyer).performClick();
        waitFor(() -> !stub.problems.isEmpty());
        assertEquals("admin", stub.problems.get(0).get("created_by"));
    }

    @Test
    public void refusesAFormWithoutDescriptionOrDepartment() throws Exception {
        Activity activity = Robolectric.setupActivity(ProblemPostActivity.class);
        EditText description = activity.findViewById(R.id.etDescription);

        activity.findViewById(R.id.btnEnvoyer).performClick();
        // With no description the field shows an error and nothing is sent.
        assertEquals("Description obligatoire", description.getError().toString());

        description.setText("Porte bloquée");
        activity.findViewById(R.id.btnEnvoyer).performClick();
        // With a description but no recipient the form shows a toast instead.
        assertEquals("Sélectionnez un destinataire", ShadowToast.getTextOfLatestToast());

        // The short sleep gives any stray request time to reach the stub before checking that none
        // arrived.
        Thread.sleep(200);
        assertTrue(stub.problems.isEmpty());
    }
}
