/*
 * Base class for the Robolectric tests. Before each test it starts an ApiServer on a free port
 * with two accounts, points the app's preferences at it and stores admin Basic credentials; after
 * each test it stops the server. Helpers build Basic header values, run the main looper until a
 * condition holds, and send requests straight to the stub, bypassing the app's screens, to check
 * answers or seed problems.
 */
package com.fendalia.myproblem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.fendalia.myproblem.stub.ApiServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stub server on 127.0.0.1 and points the app at it, logged in as an admin. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    protected ApiServer stub;
    protected String apiBase;

    @Before
    public void startStub() throws IOException {
        // Port 0 asks for any free port, which port() then reports.
        stub = new ApiServer(0, "RH:YOUR_PASSWORD:rh", "admin:secret:admin");
        stub.start();
        // The base keeps the same path shape as the default address, so app code appends
        // "/api/..." to it unchanged.
        apiBase = "http://127.0.0.1:" + stub.port() + "/my_problem/index.php";
        // commit writes synchronously, so the activity under test reads these values on startup.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("MyProblemPrefs", Context.MODE_PRIVATE).edit()
                .putString(ServerConfig.KEY_API_BASE, apiBase)
                .putString(LoginActivity.KEY_CREDENTIALS, basic("admin", "secret"))
                .commit();
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    protected static String basic(String user, String password) {
        // NO_WRAP keeps the value on one line; user "a" with password "b" encodes "a:b" as "YTpi".
        return Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs pending main-thread tasks, such as those posted by runOnUiThread from
            // OkHttp threads; the condition is checked afterwards, so one already true returns
            // after a single pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails once ten seconds have passed; the 20 ms sleep between polls lets background
            // threads make progress.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    /** The HTTP code of an authenticated request, as the app sends it. */
    protected int call(Request.Builder request, String user, String password) throws IOException {
        // The header is added to the caller's builder, and try-with-resources closes the response.
        try (Response response = new OkHttpClient().newCall(request
                .header("Authorization", "Basic " + basic(user, password)).build()).execute()) {
            return response.code();
        }
    }

    /** Posts a problem as the report form does; returns the stub's answer. */
    protected JSONObject postProblem(String description, String department, byte[] audio) throws Exception {
        // Builds the same multipart form fields as the report form; a null audio means no audio
        // part, otherwise a part named "REC_1.3gp" of type audio/3gpp is added.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("description", description)
                .addFormDataPart("department", department);
        if (audio != null) {
            body.addFormDataPart("audio", "REC_1.3gp", RequestBody.create(audio, MediaType.parse("audio/3gpp")));
        }
        // Posts as the RH account the stub was started with.
        Request request = new Request.Builder().url(apiBase + "/api/problems")
                .header("Authorization", "Basic " + basic("RH", "YOUR_PASSWORD"))
                .post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The parsed reply gives tests the problem's "id" and its "attachments".
            return new JSONObject(response.body().string());
        }
    }
}
