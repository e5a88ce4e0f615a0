/*
 * Tests the support panel and Home's notices against a support server script that starts on a
 * fixed port before each test and files each report as a JSON file in a temporary folder. Some
 * tests also start the Xtream script and store a panel list, so the support screen has an account
 * to show. Because the answers arrive from background work, the tests use Screens.waitText and
 * waitFor, which keep idling the main looper until the expected text appears. Sending goes through
 * send(), which confirms the dialog and then waits for the sending text to disappear.
 */
package com.dorledex.coneplay;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Support panel (notices, version, reports) against stubs/SupportServer.java on support.base. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    // The good account of stubs/xtream.txt.
    private static final String USER = "demo", PASS = "demo123";
    /**
     * The account's expiry in epoch seconds, scaled to milliseconds to build the expected date
     * line.
     */
    private static final long EXP = 4102444800L;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File reports;
    private StubServer support, xtream;

    @Before public void start() throws Exception {
        // These static fields are cleared so a value set by an earlier test can't carry over.
        SupportClient.info = null;
        SupportClient.version = null;
        reports = tmp.newFolder("reports");
        // The server gets the reports folder as an argument, and the tests count and read the
        // filed reports there.
        support = new StubServer(18089, "SupportServer", "stubs/support.txt", reports.getPath());
    }

    @After public void stop() throws Exception {
        // Closing waits for the process to exit, so the next test can bind the same port.
        support.close();
        if (xtream != null) xtream.close();
    }

    @Test public void homeShowsNoticesAndUpdateAndTapDismissesForGood() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String update = home.getString(R.string.sup_update, "1.3.0");
        // Waiting for the update line first means the support answer has arrived before the
        // notices are checked.
        Screens.waitText(home, update);
        Screens.find(home, "Nuevos canales");
        // Tapping a notice and then the update line dismisses both; a new Home still shows the
        // other notice but neither of these two, which shows the dismissal is stored.
        Screens.click(home, "Mantenimiento programado");
        Screens.click(home, update);
        assertNull(Screens.find(Screens.root(home), "Mantenimiento programado"));

        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.waitText(again, "Nuevos canales");
        assertFalse(Screens.text(again).contains("Mantenimiento programado"));
        assertFalse(Screens.text(again).contains(update));
    }

    @Test public void homeShowsNoUpdateForTheInstalledVersionCode() throws Exception {
        // Restarts the server on the same port with a one-notice file whose version line, going by
        // the test name, carries the installed version code; waiting for the notice proves the
        // answer arrived before the test checks that the update line is absent.
        support.close();
        File data = tmp.newFile("same.txt");
        Files.write(data.toPath(), "aviso|7|info|Solo aviso|Sin version nueva\nversion|1.2.0|1|/d|x|false\n"
                .getBytes(UTF_8));
        support = new StubServer(18089, "SupportServer", data.getPath(), reports.getPath());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Screens.waitText(home, "Solo aviso");
        assertFalse(Screens.text(home).contains(home.getString(R.string.sup_update, "1.2.0")));
    }

    @Test public void supportShowsAccountNoticesAndContacts() throws Exception {
        SupportActivity a = openWithXtream();
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(EXP * 1000L));
        assertEquals(label(a, R.string.sup_user_label) + USER
                + "\n" + label(a, R.string.sup_state_label) + "activo"
                + "\n" + label(a, R.string.sup_expiry_label) + date
                + "\n" + label(a, R.string.sup_conn_label) + "1/2"
                + "\n" + label(a, R.string.sup_server_label) + xtream.base,
                Screens.find(a, label(a, R.string.sup_user_label)).getText().toString());
        assertEquals(USER, Screens.field(a, a.getString(R.string.sup_user_hint)).getText().toString());
        Screens.find(a, "Mantenimiento programado\nEl servidor se reinicia");
        Screens.find(a, "Nuevos canales");
        Screens.find(a, a.getString(R.string.sup_tg));
        Screens.click(a, a.getString(R.string.sup_wa));
        assertEquals("https://wa.me/34600000000", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test public void sendFilesTheReportShownAndKeepsTheTicket() throws Exception {
        String url = "http://127.0.0.1:1/get.php?username=" + USER + "&password=" + PASS + "&type=m3u";
        // The recorded URL carries the user and password, but the filed report keeps only scheme,
        // host and port, both in the place and in the message.
        SupportClient.recordError("Lista", url, "FileNotFoundException: " + url);
        SupportActivity a = openWithXtream();
        // The preview is the text that starts with a bullet and the user label; each report field
        // checked below must appear in it, so what is filed matches what was shown.
        String preview = Screens.find(a, "• " + label(a, R.string.sup_user_label)).getText().toString();
        AlertDialog confirm = send(a);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        // The answer is a second dialog that is still showing, and its message names the ticket
        // code.
        assertTrue(sent != confirm && sent.isShowing());

        File[] files = reports.listFiles();
        assertEquals(1, files.length);
        // The server names each report file after its ticket code, so the code is the file name
        // without .json.
        String code = files[0].getName().replace(".json", "");
        assertEquals(a.getString(R.string.sup_sent_msg, code), shadowOf(sent).getMessage().toString());
        assertEquals(code, SupportClient.lastTicket(a));
        JSONObject r = new JSONObject(new String(Files.readAllBytes(files[0].toPath()), UTF_8));
        for (String k : new String[] {"usuario", "estado_cuenta", "caducidad", "dispositivo", "android",
                "servidor", "ultimo_error"}) {
            assertTrue(k + " not in preview: " + r.getString(k), preview.contains(r.getString(k)));
        }
        assertEquals(USER, r.getString("usuario"));
        assertEquals("no_canal", r.getString("categoria"));
        assertEquals("Lista en http://127.0.0.1:1: FileNotFoundException: http://127.0.0.1:1",
                r.getString("ultimo_error"));
    }

    @Test public void sendNeedsAUserAndIsRateLimited() throws Exception {
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // With no stored list there is no account to fill in the user, so send only shows a toast
        // and opens no dialog.
        Screens.waitText(a, a.getString(R.string.sup_no_account));
        Screens.click(a, a.getString(R.string.sup_send));
        assertEquals(a.getString(R.string.sup_need_user), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Screens.field(a, a.getString(R.string.sup_user_hint)).setText("luis");
        send(a);
        assertEquals(1, reports.list().length);
        // A second report sent right after the first is refused by the server; its message shows
        // on screen and no second file appears.
        send(a);
        Screens.find(a, a.getString(R.string.sup_fail, "Demasiados reportes seguidos. Espera un rato."));
        assertEquals(1, reports.list().length);
    }

    private SupportActivity openWithXtream() throws Exception {
        // The Xtream script runs on a free port, and its base becomes the host of an upserted
        // panel list, which the support screen then shows as the account.
        xtream = new StubServer("XtreamServer", "stubs/xtream.txt");
        ListStore.Entry e = new ListStore.Entry();
        e.kind = ListStore.KIND_XTREAM;
        e.name = "Prueba";
        e.host = xtream.base;
        e.user = USER;
        e.pass = PASS;
        ListStore.upsert(RuntimeEnvironment.getApplication(), e);
        SupportActivity a = Robolectric.buildActivity(SupportActivity.class).setup().get();
        Screens.waitText(a, label(a, R.string.sup_server_label) + xtream.base);
        return a;
    }

    /** Send, then the confirm dialog's send button; returns the confirm dialog once the answer is shown. */
    private AlertDialog send(SupportActivity a) throws Exception {
        Screens.click(a, a.getString(R.string.sup_send));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        String sending = a.getString(R.string.sup_sending);
        // The sending text stays on screen until the answer arrives, so its absence marks the end
        // of the round trip.
        Screens.waitFor("report answer", () -> Screens.find(Screens.root(a), sending) == null);
        return confirm;
    }

    /**
     * Labels on screen are the string followed by a colon and a space.
     */
    private static String label(SupportActivity a, int id) {
        return a.getString(id) + ": ";
    }
}
