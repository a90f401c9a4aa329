/*
 * Tests the contact form. It is opened from the main screen and filled, then the send button is
 * pressed, and the test checks the short message shown and what the test backend received.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;
import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    private MainActivity main;

    private void openContact() {
        main = StartTest.startMain();
        main.onShowGWOView(GWOViewEnum.contact);
        // Running the main looper lets the fragment change finish, so the form views exist.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Field ids and values are paired by index. Only the mail address changes between calls.
     */
    private void fill(String mail) {
        int[] ids = {R.id.contact_Name, R.id.contact_CallName, R.id.contact_street, R.id.contact_zip, R.id.contact_city,
                R.id.contact_email, R.id.contact_subject, R.id.contact_content};
        String[] values = {"Adler", "Anton", "Seeweg 1", "12345", "Seestadt", mail, "Tickets", "Are there still tickets?"};
        for (int i = 0; i < ids.length; i++) {
            ((TextView) main.findViewById(ids[i])).setText(values[i]);
        }
    }

    /**
     * The message is cleared first, so the wait below sees only the reply to this send.
     */
    private String send() throws Exception {
        ((TextView) main.findViewById(R.id.shortmessage)).setText("");
        main.findViewById(R.id.btn_send_contact).performClick();
        TestBackend.waitFor(() -> ((TextView) main.findViewById(R.id.shortmessage)).length() > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.shortmessage).getVisibility());
        return ((TextView) main.findViewById(R.id.shortmessage)).getText().toString();
    }

    private String field(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void incompleteFormOrBadAddressIsRefusedAndNothingSent() throws Exception {
        BackendServer server = TestBackend.start();
        // Counting relative to the current size keeps messages already on the server out of the
        // checks.
        int before = server.contactMessages().size();
        openContact();
        fill("anton@example.org");
        ((TextView) main.findViewById(R.id.contact_city)).setText("  ");
        // A city of only spaces is refused like an empty one.
        assertEquals(main.getString(R.string.textFragmentContactError), send());

        fill("anton@");
        // An address with nothing after "@" is refused.
        assertEquals(main.getString(R.string.textFragmentContactError), send());
        // Neither refused attempt reached the server.
        assertEquals(before, server.contactMessages().size());
    }

    @Test
    public void completeFormIsSentToTheServerAndCleared() throws Exception {
        BackendServer server = TestBackend.start();
        int before = server.contactMessages().size();
        openContact();
        fill("anton@example.org");
        ((TextView) main.findViewById(R.id.contact_phone)).setText("0301234");
        assertEquals(main.getString(R.string.textFragmentContactSendSuccess), send());

        assertEquals(before + 1, server.contactMessages().size());
        // The new message is the one at the old size.
        Map<String, String> received = server.contactMessages().get(before);
        assertEquals("Anton", received.get("firstname"));
        assertEquals("Adler", received.get("lastname"));
        assertEquals("anton@example.org", received.get("mail"));
        assertEquals("0301234", received.get("phone"));
        assertEquals("Are there still tickets?", received.get("text"));
        // No company value is sent, not even as an empty entry.
        assertTrue(!received.containsKey("company"));
        // After success, the form is cleared.
        assertEquals("", field(R.id.contact_Name));
        assertEquals("", field(R.id.contact_content));
    }

    @Test
    public void unreachableServerGivesTheUnknownErrorAndKeepsTheInput() throws Exception {
        // With the backend down, sending fails at the connection.
        TestBackend.stop();
        openContact();
        fill("anton@example.org");
        assertEquals(main.getString(R.string.textErrorUnknown), send());
        // The input stays in the form, so the user can send it again.
        assertEquals("Adler", field(R.id.contact_Name));
    }
}
