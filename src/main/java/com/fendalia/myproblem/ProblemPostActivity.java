/*
 * Collects a problem report (a required description, one of three departments, an optional
 * anonymity flag, an optional camera photo and an optional voice recording) and posts it as a
 * multipart form to the server's problems endpoint. Photo and audio are captured into files whose
 * locations are held in currentPhotoPath and audioFile. Capture fills those two fields,
 * onSaveInstanceState preserves them, submitProblem reads them and clearForm resets them. Camera
 * and microphone use first check the runtime permission, and onRequestPermissionsResult resumes
 * the same action once it is granted. Submission shrinks the photo and sends the request on a
 * worker thread, then returns to the UI thread to report the outcome and re-enable the send
 * button.
 */
package com.fendalia.myproblem;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ProblemPostActivity extends AppCompatActivity {

    private static final String TAG = "ProblemPost";

    /**
     * Request code for the camera activity, checked in onActivityResult; the two permission codes
     * are distinct so onRequestPermissionsResult can tell which action to resume.
     */
    private static final int REQ_CAMERA = 100;
    private static final int PERM_CAMERA = 101;
    private static final int PERM_AUDIO = 102;

    private TextInputEditText etDescription;
    private RadioGroup rgDestinataire;
    private Switch switchAnonyme;
    private Button btnCapturePhoto, btnRecordAudio, btnEnvoyer, btnVoirProblemes;
    private ProgressBar progressBar;

    /**
     * Absolute path of the file the camera app writes into; set before the camera launches and
     * cleared on cancel or after a successful send.
     */
    private String currentPhotoPath;
    private File audioFile;
    /**
     * Holds a recorder only between startRecording and releaseRecorder; isRecording tracks whether
     * it has started, and that decides what the audio button does.
     */
    private MediaRecorder recorder;
    private boolean isRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyTheme(this);
        setContentView(R.layout.activity_problem_post);

        initViews();
        setupListeners();

        // Restoring the paths matters because the activity can be recreated while the camera app
        // is in front; without this the path would be null on return and the photo would not be
        // attached.
        if (savedInstanceState != null) {
            currentPhotoPath = savedInstanceState.getString("photo_path");
            String audioPath = savedInstanceState.getString("audio_path");
            if (audioPath != null) audioFile = new File(audioPath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", currentPhotoPath);
        if (audioFile != null) outState.putString("audio_path", audioFile.getAbsolutePath());
    }

    private void initViews() {
        etDescription = findViewById(R.id.etDescription);
        rgDestinataire = findViewById(R.id.rgDestinataire);
        switchAnonyme = findViewById(R.id.switchAnonyme);
        btnCapturePhoto = findViewById(R.id.btnCapturePhoto);
        btnRecordAudio = findViewById(R.id.btnRecordAudio);
        btnEnvoyer = findViewById(R.id.btnEnvoyer);
        btnVoirProblemes = findViewById(R.id.btnVoirProblemes);

        // Add progress bar programmatically
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.GONE);

        // The cast requires the send button's parent in the layout to be a LinearLayout; any other
        // parent type throws ClassCastException and onCreate fails. The bar is appended after that
        // container's existing children.
        LinearLayout container = (LinearLayout) btnEnvoyer.getParent();
        container.addView(progressBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }

    private void setupListeners() {
        // When the permission is missing, the request result arrives later in
        // onRequestPermissionsResult, which opens the camera itself, so nothing more happens here.
        btnCapturePhoto.setOnClickListener(v -> {
            Log.d(TAG, "Camera button clicked");
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Camera permission already granted, opening camera");
                openCamera();
            } else {
                Log.d(TAG, "Requesting camera permission");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA}, PERM_CAMERA);
            }
        });

        // One button toggles: while isRecording is false a click starts recording (after the
        // permission check), otherwise it stops the current recording.
        btnRecordAudio.setOnClickListener(v -> {
            if (!isRecording) {
                Log.d(TAG, "Audio button clicked - start recording");
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Audio permission already granted, starting recording");
                    startRecording();
                } else {
                    Log.d(TAG, "Requesting audio permission");
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECORD_AUDIO}, PERM_AUDIO);
                }
            } else {
                Log.d(TAG, "Audio button clicked - stop recording");
                stopRecording();
            }
        });

        btnEnvoyer.setOnClickListener(v -> {
            Log.d(TAG, "Submit button clicked");
            submitProblem();
        });

        // Button to go to login to view problems
        btnVoirProblemes.setOnClickListener(v -> {
            Log.d(TAG, "View problems button clicked");
            startActivity(new Intent(this, LoginActivity.class));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult: " + requestCode);

        // Only the first grant result is read because each request asks for a single permission.
        // An empty array, as when the dialog is interrupted, falls into the denied branch, which
        // only logs.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERM_CAMERA:
                    Log.d(TAG, "Camera permission granted");
                    openCamera();
                    break;
                case PERM_AUDIO:
                    Log.d(TAG, "Audio permission granted");
                    startRecording();
                    break;
            }
        } else {
            Log.d(TAG, "Permission denied for request code: " + requestCode);
        }
    }

    private void openCamera() {
        Log.d(TAG, "openCamera() called");

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // resolveActivity returns null when no installed app handles image capture, so the
            // file is only created when a camera app can receive it.
            if (intent.resolveActivity(getPackageManager()) != null) {
                File photoFile = createImageFile();
                if (photoFile != null) {
                    Log.d(TAG, "Photo file created: " + photoFile.getAbsolutePath());
                    // The camera app gets a content URI rather than a raw path. The authority must
                    // match the FileProvider declared for this package, otherwise getUriForFile
                    // throws IllegalArgumentException and the catch below shows the error toast.
                    Uri photoURI = FileProvider.getUriForFile(this,
                            getPackageName() + ".fileprovider", photoFile);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    Log.d(TAG, "Starting camera activity");
                    startActivityForResult(intent, REQ_CAMERA);
                } else {
                    Log.e(TAG, "Failed to create photo file");
                    Toast.makeText(this, "Impossible de créer le fichier photo", Toast.LENGTH_SHORT).show();
                }
            } else {
                Log.e(TAG, "No app can handle the camera intent");
                Toast.makeText(this, "Aucune application caméra disponible", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error opening camera: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "Erreur lors de l'ouverture de la caméra", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a unique JPEG file and records its path in currentPhotoPath as a side effect, before
     * the camera even starts. createTempFile appends generated digits between the prefix and
     * ".jpg", so two files made in the same second do not collide. On IOException it returns null
     * and openCamera shows a toast.
     */
    private File createImageFile() {
        Log.d(TAG, "Creating image file");
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // getExternalFilesDir can return null when external storage is unavailable; createTempFile
        // then uses the default temporary-file directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (storageDir != null && !storageDir.exists()) {
            boolean created = storageDir.mkdirs();
            Log.d(TAG, "Storage dir created: " + created);
        }

        try {
            File image = File.createTempFile(imageFileName, ".jpg", storageDir);
            currentPhotoPath = image.getAbsolutePath();
            Log.d(TAG, "Image file created at: " + currentPhotoPath);
            return image;
        } catch (IOException e) {
            Log.e(TAG, "Error creating image file: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Only the result code is inspected: with EXTRA_OUTPUT the image is already in the
        // pre-created file. A cancel clears the path so the empty temp file is not picked up at
        // submit time.
        if (requestCode == REQ_CAMERA) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "Photo captured successfully");
                Toast.makeText(this, "Photo capturée", Toast.LENGTH_SHORT).show();
            } else {
                Log.d(TAG, "Photo capture cancelled or failed");
                currentPhotoPath = null;
                Toast.makeText(this, "Capture photo annulée", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each call makes a new file named from the current milliseconds and replaces audioFile, so
     * only the latest recording is sent. The setters run in the order MediaRecorder's state
     * machine requires (source, format, encoder, output file, then prepare and start); any other
     * order throws IllegalStateException, which the outer catch handles.
     */
    private void startRecording() {
        Log.d(TAG, "Starting audio recording");

        try {
            File audioDir = getExternalFilesDir("Audio");
            if (audioDir != null && !audioDir.exists()) {
                boolean created = audioDir.mkdirs();
                Log.d(TAG, "Audio dir created: " + created);
            }

            audioFile = new File(audioDir, "REC_" + System.currentTimeMillis() + ".3gp");

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(audioFile.getAbsolutePath());

            // prepare failures land in the inner catch, while a RuntimeException from start
            // reaches the outer one; both call releaseRecorder, which also resets isRecording.
            // audioFile keeps the new path either way, and submit skips it when the file is
            // missing or empty.
            try {
                recorder.prepare();
                recorder.start();
                isRecording = true;
                btnRecordAudio.setText("■ Arrêter l'enregistrement");
                Log.d(TAG, "Recording started");
                Toast.makeText(this, "Enregistrement audio en cours...", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.e(TAG, "Failed to prepare recorder: " + e.getMessage());
                e.printStackTrace();
                Toast.makeText(this, "Échec de l'enregistrement", Toast.LENGTH_SHORT).show();
                releaseRecorder();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in startRecording: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "Erreur lors de l'enregistrement", Toast.LENGTH_SHORT).show();
            releaseRecorder();
        }
    }

    /**
     * Called from the toggle button and from onStop; the early return keeps a second call from
     * touching a released recorder.
     */
    private void stopRecording() {
        Log.d(TAG, "Stopping audio recording");

        if (!isRecording) {
            Log.d(TAG, "Not recording, nothing to stop");
            return;
        }

        try {
            // stop throws a RuntimeException when no valid audio was captured, for example when
            // stopped right after starting; the file is then unusable, so audioFile is dropped.
            // The finally block releases the recorder and restores the button label on both paths.
            recorder.stop();
            Log.d(TAG, "Recording stopped successfully");
            Toast.makeText(this, "Audio enregistré", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "Error stopping recording: " + e.getMessage());
            e.printStackTrace();
            Toast.makeText(this, "Erreur lors de l'arrêt de l'enregistrement", Toast.LENGTH_SHORT).show();
            audioFile = null;
        } finally {
            releaseRecorder();
            btnRecordAudio.setText("🎤 Enregistrer un vocal (optionnel)");
        }
    }

    /**
     * Can be called repeatedly: once recorder is null, a further call only clears isRecording. The
     * flag is cleared even if release throws, so the button goes back to start mode.
     */
    private void releaseRecorder() {
        try {
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error releasing recorder: " + e.getMessage());
        }
        isRecording = false;
    }

    /**
     * Decodes in two passes to bound memory: the first reads only the dimensions, and the loop
     * picks the largest power-of-two sample size at which halving once more would put both sides
     * under 1024. For a 4000x3000 photo: at scale 1, 4000/1/2 = 2000 ≥ 1024, so scale becomes 2;
     * at scale 2, 4000/2/2 = 1000 and 3000/2/2 = 750, so it stops. The decode is about 2000x1500,
     * and the exact resize gives ratio min(0.512, 0.683) = 0.512, so 1024x768. Returns null on any
     * failure.
     */
    private File compressImage(String imagePath) {
        try {
            Log.d(TAG, "Compressing image: " + imagePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            int targetWidth = 1024;
            int targetHeight = 1024;
            int scaleFactor = 1;

            // If the bounds pass cannot read the file, outWidth and outHeight are -1, the loop
            // does not run, the full decode returns null and the method returns null.
            while (options.outWidth / scaleFactor / 2 >= targetWidth ||
                    options.outHeight / scaleFactor / 2 >= targetHeight) {
                scaleFactor *= 2;
            }

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = scaleFactor;
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath, decodeOptions);

            if (bitmap == null) {
                Log.e(TAG, "Failed to decode bitmap");
                return null;
            }

            Log.d(TAG, "Original size: " + options.outWidth + "x" + options.outHeight);
            Log.d(TAG, "Decoded size: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Sample-size decoding only gets within a factor of two, so this step fits the longer
            // side to exactly 1024 while keeping the aspect ratio.
            if (width > targetWidth || height > targetHeight) {
                float ratio = Math.min((float) targetWidth / width, (float) targetHeight / height);
                int newWidth = Math.round(width * ratio);
                int newHeight = Math.round(height * ratio);
                bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
                Log.d(TAG, "Scaled to: " + newWidth + "x" + newHeight);
            }

            // The copy goes to the cache directory with a millisecond name; the upload code
            // deletes it once the request finishes.
            File compressedFile = new File(getCacheDir(), "compressed_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream fos = new FileOutputStream(compressedFile);

            // Quality 85 of 100 is the JPEG setting used for every uploaded photo.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();

            bitmap.recycle();

            Log.d(TAG, "Compressed file size: " + compressedFile.length() + " bytes (" +
                    compressedFile.length() / 1024 + " KB)");

            return compressedFile;

        } catch (Exception e) {
            Log.e(TAG, "Error compressing image: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Validation runs on the UI thread and returns before the button is disabled, so an empty
     * trimmed description or no selected recipient leaves the form usable.
     */
    private void submitProblem() {
        Log.d(TAG, "Submitting problem");

        String desc = etDescription.getText().toString().trim();
        if (desc.isEmpty()) {
            etDescription.setError("Description obligatoire");
            return;
        }

        String dept;
        int selectedRadioId = rgDestinataire.getCheckedRadioButtonId();
        if (selectedRadioId == R.id.rbAdmin) {
            dept = "administration";
        } else if (selectedRadioId == R.id.rbRH) {
            dept = "rh";
        } else if (selectedRadioId == R.id.rbMaintenance) {
            dept = "maintenance";
        } else {
            Toast.makeText(this, "Sélectionnez un destinataire", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean anon = switchAnonyme.isChecked();

        progressBar.setVisibility(View.VISIBLE);
        // Disabling the button blocks duplicate submissions; both the response path and the
        // exception path re-enable it on the UI thread.
        btnEnvoyer.setEnabled(false);
        Toast.makeText(this, "Envoi en cours...", Toast.LENGTH_SHORT).show();

        // Every value the worker needs is copied into a local first, so it never reads fields the
        // UI thread may change mid-send, such as a new recording or clearForm.
        String photoPath = currentPhotoPath;
        File audio = audioFile;
        new Thread(() -> {
            try {
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS)
                        .build();

                MultipartBody.Builder body = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("description", desc)
                        .addFormDataPart("department", dept);

                // The flag is left out entirely when the switch is off, rather than sent with
                // another value.
                if (anon) {
                    body.addFormDataPart("is_anonymous", "1");
                }

                File compressedFile = null;
                if (photoPath != null) {
                    File originalFile = new File(photoPath);
                    // A missing or zero-length photo is skipped with only a log. If compression
                    // fails, a toast appears but the report is still sent without a photo.
                    if (originalFile.exists() && originalFile.length() > 0) {
                        Log.d(TAG, "Original photo: " + originalFile.getAbsolutePath());
                        Log.d(TAG, "Original size: " + originalFile.length() + " bytes (" + originalFile.length() / 1024 + " KB)");

                        compressedFile = compressImage(photoPath);
                        if (compressedFile != null && compressedFile.exists()) {
                            Log.d(TAG, "Using compressed photo for upload");
                            body.addFormDataPart("photo", "photo.jpg",
                                    RequestBody.create(compressedFile, MediaType.parse("image/jpeg")));
                        } else {
                            Log.e(TAG, "Failed to compress photo");
                            runOnUiThread(() -> {
                                Toast.makeText(this, "Erreur de compression de la photo", Toast.LENGTH_SHORT).show();
                            });
                        }
                    } else {
                        Log.w(TAG, "Photo file doesn't exist or is empty");
                    }
                }

                if (audio != null && audio.exists() && audio.length() > 0) {
                    Log.d(TAG, "Adding audio: " + audio.getAbsolutePath() + " (" + audio.length() + " bytes)");
                    // The audio goes as recorded, under its own file name, typed audio/3gpp to
                    // match the THREE_GPP output format.
                    body.addFormDataPart("audio", audio.getName(),
                            RequestBody.create(audio, MediaType.parse("audio/3gpp")));
                } else if (audio != null) {
                    Log.w(TAG, "Audio file doesn't exist or is empty");
                }

                RequestBody requestBody = body.build();

                // The account string from ServerConfig is base64-encoded for HTTP Basic auth;
                // NO_WRAP keeps line breaks out of the header value.
                String credential = Base64.encodeToString(
                        ServerConfig.getReportAccount(this).getBytes(),
                        Base64.NO_WRAP
                );

                String url = ServerConfig.getApiBase(this) + "/api/problems";
                Log.d(TAG, "Sending request to: " + url);
                Log.d(TAG, "Department: " + dept);
                Log.d(TAG, "Anonymous: " + anon);
                // This logs whether a photo path was set, not whether a photo part was actually
                // added.
                Log.d(TAG, "Has photo: " + (photoPath != null));
                Log.d(TAG, "Has audio: " + (audio != null));

                Request request = new Request.Builder()
                        .url(url)
                        .header("Authorization", "Basic " + credential)
                        .post(requestBody)
                        .build();

                // The body is read into a String before try-with-resources closes the response, so
                // the UI callback only uses captured values. isSuccessful tests whether the status
                // code is in 200..299.
                try (Response response = client.newCall(request).execute()) {
                    int statusCode = response.code();
                    String responseBody = response.body() != null ? response.body().string() : "No response body";

                    Log.d(TAG, "Response code: " + statusCode);
                    Log.d(TAG, "Response body: " + responseBody);

                    runOnUiThread(() -> {
                        progressBar.setVisibility(View.GONE);
                        btnEnvoyer.setEnabled(true);

                        if (response.isSuccessful()) {
                            Toast.makeText(this, "Problème envoyé avec succès !", Toast.LENGTH_SHORT).show();
                            clearForm();
                        } else {
                            // A 400 reply with {"error":"x"} yields "Erreur 400: x"; a body that
                            // is not JSON or lacks "error" leaves just "Erreur 400".
                            String errorMsg = "Erreur " + statusCode;
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                if (json.has("error")) {
                                    errorMsg += ": " + json.getString("error");
                                }
                            } catch (Exception e) {
                                // Ignore
                            }
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    // The compressed copy is deleted even when execute throws; the original camera
                    // file is kept.
                    if (compressedFile != null) compressedFile.delete();
                }

            } catch (Exception e) {
                Log.e(TAG, "Error in network request: " + e.getMessage());
                e.printStackTrace();

                runOnUiThread(() -> {
                    progressBar.setVisibility(View.GONE);
                    btnEnvoyer.setEnabled(true);
                    Toast.makeText(this, "Erreur de connexion: " + e.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Runs only after a successful send. Resetting the two path fields means the next report
     * starts without attachments; the files themselves stay on disk.
     */
    private void clearForm() {
        etDescription.setText("");
        rgDestinataire.clearCheck();
        switchAnonyme.setChecked(false);
        currentPhotoPath = null;
        audioFile = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping in onStop releases the microphone while the activity is not visible and keeps
        // what was recorded so far.
        if (isRecording) {
            stopRecording();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releaseRecorder is a final cleanup for a recorder still held at this point; when onStop
        // already stopped it, recorder is null and only the flag is cleared.
        releaseRecorder();
    }
}
