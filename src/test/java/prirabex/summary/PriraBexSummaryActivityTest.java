/*
 * Tests the summary activity under Robolectric against the SoapService stub, which startService
 * runs once as a separate process on port 443, reading CSV data written to a temporary folder.
 * Each test launches fresh activities, fills and clicks the login views, then uses await to pump
 * the main looper until the service's answer appears. The expected figures are derived from the
 * CSV rows, and today and firstOfMonth decide which rows count.
 */
package prirabex.summary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.LocalDate;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PriraBexSummaryActivityTest {
    /**
     * As a class rule the folder outlives every test, so the stub reads the same files throughout,
     * and it is deleted after the class.
     */
    @ClassRule public static TemporaryFolder data = new TemporaryFolder();
    static Process service;
    static final LocalDate today = LocalDate.now();
    /** The first of the month is today on the 1st, and its lead then counts among today's too. */
    static final LocalDate firstOfMonth = today.withDayOfMonth(1);

    /** Starts the lead service's replacement as the README does, on data written here; it indents its replies. */
    @BeforeClass
    public static void startService() throws Exception {
        Files.writeString(data.newFile("users.csv").toPath(), "ann,secret\nbob,hunter2\n");
        // The row dated the day before the first of the month falls in last month, so its 40.00
        // never counts toward the month's total.
        Files.writeString(data.newFile("leads.csv").toPath(), "ann," + today + ",accepted,25.50\n"
                + "ann," + today + ",rejected,10.00\n"
                + "ann," + firstOfMonth + ",accepted,100.25\n"
                + "ann," + firstOfMonth.minusDays(1) + ",accepted,40.00\n"
                + "bob," + today + ",accepted,7.00\n");
        // Runs the stub as a single-file source program on this test's own JDK, with the data
        // folder as its argument; inheritIO shows its output and stack traces.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SoapService.java",
                data.getRoot().getPath()).inheritIO().start();
        // Polls for a listening socket up to 301 times, 100 ms apart, so about 30 seconds, and
        // gives up early if the process has exited.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 443)) {
                return;
            } catch (IOException notYet) {
                if (tries == 300 || !service.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    static PriraBexSummaryActivity launch() {
        return Robolectric.buildActivity(PriraBexSummaryActivity.class).setup().get();
    }

    static String text(PriraBexSummaryActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void logIn(PriraBexSummaryActivity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.txtusername)).setText(username);
        ((TextView) activity.findViewById(R.id.txtpassword)).setText(password);
        activity.findViewById(R.id.loginbutton).performClick();
    }

    /** Runs the main looper until the view with this id shows text; the service calls run on AsyncTask's threads. */
    static String await(PriraBexSummaryActivity activity, int id) throws InterruptedException {
        for (int tries = 0; tries < 300; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView view = activity.findViewById(id);
            if (view != null && view.length() > 0) return view.getText().toString();
            Thread.sleep(100);
        }
        throw new AssertionError("nothing shown in view " + Integer.toHexString(id));
    }

    @Test
    public void launchFillsTheStoredUsername() {
        // With nothing stored, the username field starts empty.
        assertEquals("", text(launch(), R.id.txtusername));

        Context context = launch();
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putString("storedusername", "ann").commit();
        assertEquals("ann", text(launch(), R.id.txtusername));
    }

    @Test
    public void loginShowsTodaysSummaryAndIsRemembered() throws Exception {
        PriraBexSummaryActivity activity = launch();
        logIn(activity, "ann", "secret");
        boolean first = today.equals(firstOfMonth);
        // On other days ann has two leads today (25.50 accepted, 10.00 rejected), giving 2, 1 and
        // 25.5. On the 1st the 100.25 lead joins them, giving 3, 2 and 125.75. The month is 25.50
        // + 100.25 = 125.75 either way.
        assertEquals("Lead Count: " + (first ? 3 : 2), await(activity, R.id.tvLeadCount));
        assertEquals("Accepted: " + (first ? 2 : 1), text(activity, R.id.tvAcceptedLeads));
        assertEquals("Total Commission Today: \u00A3" + (first ? 125.75 : 25.5), text(activity, R.id.tvTodaysCommission));
        assertEquals("Total Commission: \u00A3125.75", text(activity, R.id.tvMonthsCommission));

        // A fresh launch showing ann proves the login stored the name.
        assertEquals("ann", text(launch(), R.id.txtusername));
    }

    @Test
    public void wrongPasswordOrEmptyFieldsAreRefused() throws Exception {
        PriraBexSummaryActivity activity = launch();
        // hunter2 is bob's password, so no users.csv line matches ann with it.
        logIn(activity, "ann", "hunter2");
        assertEquals("Invalid username/password.", await(activity, R.id.loginmessage));

        activity = launch();
        logIn(activity, "", "");
        assertEquals("Invalid username/password.", await(activity, R.id.loginmessage));
    }

    @Test
    public void aKeyNeverGivenOutShowsZeros() throws Exception {
        PriraBexSummaryActivity activity = launch();
        // Shows the summary layout without logging in and runs the summary task with a key the
        // stub never issued, so the stub's summary gets null and returns an empty result.
        activity.setContentView(R.layout.todaysummarylayout);
        activity.new LAGetSummary().execute("not-a-key");
        assertEquals("Lead Count: 0", await(activity, R.id.tvLeadCount));
        assertEquals("Total Commission: \u00A30.0", text(activity, R.id.tvMonthsCommission));
    }
}
