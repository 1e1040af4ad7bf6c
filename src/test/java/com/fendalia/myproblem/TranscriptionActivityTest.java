/*
 * Robolectric tests for the transcription screen against the stub server. The first posts a
 * problem with a four-byte voice note, opens the screen with the problem and attachment ids, picks
 * English, transcribes, then translates and checks the stub's tagged output and the language
 * labels. The second opens the screen without extras and expects an error toast and a disabled
 * start button.
 */
package com.fendalia.myproblem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class TranscriptionActivityTest extends StubServerTest {

    @Test
    public void transcribesThenTranslatesAVoiceNote() throws Exception {
        JSONObject problem = postProblem("Bruit dans l'atelier", "maintenance", new byte[]{1, 2, 3, 4});
        // The attachment id comes from the stub's reply, where the voice note is the first
        // attachment.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TranscriptionActivity.class)
                .putExtra(TranscriptionActivity.EXTRA_PROBLEM_ID, problem.getInt("id"))
                .putExtra(TranscriptionActivity.EXTRA_ATTACHMENT_ID,
                        problem.getJSONArray("attachments").getJSONObject(0).getInt("id"));
        Activity activity = Robolectric.buildActivity(TranscriptionActivity.class, intent).setup().get();
        TextView transcribed = activity.findViewById(R.id.tvTranscribedText);

        activity.findViewById(R.id.btnEnglish).performClick();
        activity.findViewById(R.id.btnStartTranscription).performClick();
        waitFor(() -> transcribed.getText().length() > 0);
        // The stub tags a transcription with the chosen language code and the file name, here
        // "[en] Note vocale REC_1.3gp".
        assertTrue(transcribed.getText().toString().startsWith("[en] Note vocale REC_1.3gp"));
        assertEquals("Anglais", ((TextView) activity.findViewById(R.id.tvSelectedLanguage)).getText().toString());

        activity.findViewById(R.id.btnTranslate).performClick();
        View card = activity.findViewById(R.id.translationCardView);
        waitFor(() -> card.getVisibility() == View.VISIBLE);
        // The card only becomes visible once the translation arrives, tagged "[en→fr] " before the
        // transcribed text.
        assertEquals("[en→fr] " + transcribed.getText(),
                ((TextView) activity.findViewById(R.id.tvTranslatedText)).getText().toString());
        assertEquals("Français", ((TextView) activity.findViewById(R.id.tvTranslationLanguage)).getText().toString());
    }

    @Test
    public void refusesToStartWithoutItsExtras() {
        Activity activity = Robolectric.setupActivity(TranscriptionActivity.class);
        assertEquals("Erreur: données audio manquantes", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnStartTranscription).isEnabled());
    }
}
