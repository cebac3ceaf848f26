/*
 * Robolectric tests of the Login screen, launched through StartTest.launch, each with a fresh stub
 * server. Tests type into the form fields and click buttons; click first asserts that the button
 * shows. Results come back asynchronously and are checked through waitFor. Success means Login
 * finishes, starts MainActivity and writes the useridentity preferences. Failure means an error
 * toast, no finish and the progress dialog closed. The Facebook path depends on SimpleFacebook's
 * static setAccount, which signOutOfFacebook resets after each test so one test's account does not
 * leak into the next.
 */
package com.zendatia.android;

import static com.zendatia.android.StubServerRule.post;
import static com.zendatia.android.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Login toasts this text on every failed request or unusable reply; assertStaysWithToast waits
     * for it.
     */
    private static final String ERROR = "Um erro acorreu. Por favor tente novamente.";

    @Rule
    public StubServerRule stubServer = new StubServerRule();
    private Activity login;

    @Before
    public void startApp() throws Exception {
        login = StartTest.launch();
    }

    @After
    public void signOutOfFacebook() {
        SimpleFacebook.setAccount(null);
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private String error(int id) {
        CharSequence error = ((EditText) login.findViewById(id)).getError();
        // Null when the field has no error set.
        return error == null ? null : error.toString();
    }

    private void click(int id) {
        // performClick runs the listener even on a hidden view, so visibility is asserted first to
        // catch a form that never slid in.
        assertTrue(login.findViewById(id).isShown());
        login.findViewById(id).performClick();
    }

    /** Waits for MainActivity, and checks the identity that Login stored before it finished. */
    private void assertLoggedIn(String name, String email) throws Exception {
        waitFor(() -> login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Every value is stored as a string, userlogged included, so it is compared with "true".
        SharedPreferences identity = login.getSharedPreferences("useridentity", Activity.MODE_PRIVATE);
        assertEquals("true", identity.getString("userlogged", null));
        assertEquals(name, identity.getString("username", null));
        assertEquals(email, identity.getString("useremail", null));
    }

    private void assertStaysWithToast() throws Exception {
        waitFor(() -> ERROR.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The request's progress dialog must also be closed after the failure.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void formsSlideInAndBackReturnsToTheButtonsThenLeaves() {
        // Each pair is a button and the form it slides in.
        int[][] forms = {{R.id.btn_signin, R.id.login_singin}, {R.id.btn_signup, R.id.login_singup}};
        for (int[] form : forms) {
            click(form[0]);
            assertEquals(View.VISIBLE, login.findViewById(form[1]).getVisibility());
            assertEquals(View.INVISIBLE, login.findViewById(R.id.login_buttons).getVisibility());
            // Back from a form returns to the buttons without finishing; only back from the
            // buttons, below, finishes Login.
            login.onBackPressed();
            assertEquals(View.INVISIBLE, login.findViewById(form[1]).getVisibility());
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_buttons).getVisibility());
            assertFalse(login.isFinishing());
        }
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void signInChecksThePasswordThenLogsIn() throws Exception {
        // Creates the account on the server first, so the wrong password below is refused and the
        // right one is accepted.
        post("/app_server/index.php/clientes/create", "appsender", "1", "name", "Rita", "email",
                "rita@example.com", "facebook", "false", "password", "segredo");
        click(R.id.btn_signin);
        type(R.id.signin_email, "rita@example.com");
        type(R.id.signin_password, "errada");
        click(R.id.btn_signinform);
        assertStaysWithToast();

        type(R.id.signin_password, "segredo");
        click(R.id.btn_signinform);
        assertLoggedIn("Rita", "rita@example.com");
    }

    @Test
    public void signInWithoutTheServerShowsTheErrorAndStays() throws Exception {
        stubServer.server.stop(0);
        click(R.id.btn_signin);
        type(R.id.signin_email, "rita@example.com");
        type(R.id.signin_password, "segredo");
        click(R.id.btn_signinform);
        assertStaysWithToast();
    }

    /** Sends the form with `button` once for each body that the server replies with. */
    private void assertEachReplyFails(String[] reply, int button, String... bodies) throws Exception {
        for (String body : bodies) {
            reply[0] = body;
            // Counting toasts, rather than reading the latest text, tells a new failure apart from
            // the same message left over from the previous body.
            int toasts = ShadowToast.shownToastCount();
            click(button);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertStaysWithToast();
        }
    }

    @Test
    public void aReplyWithoutTheAccountShowsTheErrorAndStays() throws Exception {
        // A one-element array lets the handler lambdas read the body set for each round.
        String[] reply = new String[1];
        for (String path : new String[] {"/app_server/index.php/clientes/login", "/app_server/index.php/clientes/create"}) {
            // Both endpoints answer 200 with whatever reply[0] holds, so only the body content
            // makes the request fail.
            stubServer.server.createContext(path, exchange -> {
                byte[] body = reply[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        click(R.id.btn_signin);
        type(R.id.signin_email, "rita@example.com");
        type(R.id.signin_password, "segredo");
        // Sign-in must fail both on a list holding an empty object and on an HTML page.
        assertEachReplyFails(reply, R.id.btn_signinform, "[{}]", "<html>Erro</html>");
        login.onBackPressed();
        click(R.id.btn_signup);
        type(R.id.signup_name, "Rita");
        type(R.id.signup_email, "rita@example.com");
        type(R.id.signup_password, "segredo");
        type(R.id.signup_password_confirm, "segredo");
        // Sign-up must fail both on an empty object and on an HTML page.
        assertEachReplyFails(reply, R.id.btn_signupform, "{}", "<html>Erro</html>");
    }

    @Test
    public void signUpChecksItsFieldsAndSendsNothingWhileOneIsWrong() {
        click(R.id.btn_signup);
        click(R.id.btn_signupform);
        // Each empty required field gets the same error; the empty email fails the email check
        // instead.
        for (int id : new int[] {R.id.signup_name, R.id.signup_password, R.id.signup_password_confirm}) {
            assertEquals("Campo Obrigat\u00f3rio.", error(id));
        }
        assertEquals("Email Inv\u00e1lido.", error(R.id.signup_email));

        type(R.id.signup_name, "Rita");
        type(R.id.signup_email, "rita@example");
        type(R.id.signup_password, "segredo");
        type(R.id.signup_password_confirm, "outra");
        click(R.id.btn_signupform);
        assertEquals("Email Inv\u00e1lido.", error(R.id.signup_email));
        assertEquals("Senhas n\u00e3o correspondem.", error(R.id.signup_password_confirm));
        // No dialog at all shows that no request was sent while the form was wrong.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void signUpCreatesTheAccountOnceAndLogsIn() throws Exception {
        // The email is first registered under another name, so the first sign-up with it must be
        // refused.
        post("/app_server/index.php/clientes/create", "appsender", "1", "name", "Outra", "email",
                "taken@example.com", "facebook", "false", "password", "x");
        click(R.id.btn_signup);
        type(R.id.signup_name, "Rita");
        type(R.id.signup_email, "taken@example.com");
        type(R.id.signup_password, "segredo");
        type(R.id.signup_password_confirm, "segredo");
        click(R.id.btn_signupform);
        assertStaysWithToast();

        type(R.id.signup_email, "rita@example.com");
        click(R.id.btn_signupform);
        assertLoggedIn("Rita", "rita@example.com");
        // Logging in through the server afterwards shows that sign-up stored this name and email.
        assertEquals("[{\"nome\":\"Rita\",\"email\":\"rita@example.com\"}]", post(
                "/app_server/index.php/clientes/login", "email", "rita@example.com", "password", "segredo"));
        // A second create for the same email returns an error status, even when flagged as a
        // facebook sign-up.
        assertEquals("{\"status\":\"error\"}", post("/app_server/index.php/clientes/create", "name", "Rita",
                "email", "rita@example.com", "facebook", "true", "password", "0000"));
    }

    @Test
    public void facebookLoginCreatesTheAccountFromTheProfile() throws Exception {
        SimpleFacebook.setAccount(new Profile("42", "Ana", "ana@example.com"));
        click(R.id.btn_login);
        assertLoggedIn("Ana", "ana@example.com");
        // The account made from the profile logs in with the password 0000.
        assertEquals("[{\"nome\":\"Ana\",\"email\":\"ana@example.com\"}]", post(
                "/app_server/index.php/clientes/login", "email", "ana@example.com", "password", "0000"));

        // A second launch with the same profile logs in again, now that the account exists.
        login = StartTest.launch();
        click(R.id.btn_login);
        assertLoggedIn("Ana", "ana@example.com");
    }

    @Test
    public void facebookLoginWithoutAnAccountClosesTheDialogAndStays() throws Exception {
        // With no account set, the login fails; the dialog shown on the click must close and Login
        // must stay open.
        click(R.id.btn_login);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
