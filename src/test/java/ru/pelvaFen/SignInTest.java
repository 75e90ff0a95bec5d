/*
 * Drives the login, register and forgot-password screens through Robolectric: it types into their
 * EditTexts by view id, clicks their buttons, and then checks the toasts, the TextInputLayout
 * errors, the stored current user and whether each screen finishes. Every account is made through
 * the real register screen with a fresh random email, so no test reuses an address another test
 * has used. Checks that depend on a server answer first pass their condition to await, because the
 * answer arrives after the click. Captchas are answered by reading the activity's private
 * mCaptchaValue by reflection.
 */
package ru.pelvaFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;

import ru.pelvaFen.net.HttpHelper;
import ru.pelvaFen.net.entities.User;
import ru.pelvaFen.sync.FavoriteService;
import ru.pelvaFen.ui.activities.ForgotPassActivity;
import ru.pelvaFen.ui.activities.LoginActivity;
import ru.pelvaFen.ui.activities.RegisterActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    private static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.ru";
    }

    /**
     * Setting text fires the field's text watchers, and the screens validate on text change. That
     * is why loginFieldChecks can read errors without any click.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Takes the TextInputLayout id (tl_...), not the EditText id. Null means no error is shown.
     */
    private static CharSequence error(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getError();
    }

    /** Types the number drawn on the captcha picture. */
    private static void typeCaptcha(Activity activity) throws Exception {
        // getDeclaredField only sees fields declared on the runtime class itself, not inherited
        // ones. getInt throws unless the field is an int or a narrower primitive.
        Field value = activity.getClass().getDeclaredField("mCaptchaValue");
        value.setAccessible(true);
        type(activity, R.id.et_captcha, String.valueOf(value.getInt(activity)));
    }

    /**
     * Fills all four text fields and the correct captcha but does not click. Callers can still
     * change a field first, as registerChecksAndRefusals does.
     */
    private static RegisterActivity fillRegister(Intent intent, String email, String name, String pass, String passRepeat)
            throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        type(register, R.id.et_email, email);
        type(register, R.id.et_name, name);
        type(register, R.id.et_pass, pass);
        type(register, R.id.et_pass_repeat, passRepeat);
        typeCaptcha(register);
        return register;
    }

    /**
     * Returns right after the click, before any server answer, so callers await whatever they
     * check next.
     */
    private static LoginActivity login(String email, String pass) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, email);
        type(login, R.id.et_pass, pass);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Registers an account through the register screen, then signs out; returns its email. */
    private static String registerAccount(String name, String pass) throws Exception {
        String email = newEmail();
        RegisterActivity register = fillRegister(new Intent(), email, name, pass, pass);
        register.findViewById(R.id.btn_register).performClick();
        await(register::isFinishing);
        // commit rather than apply, so the "user" preferences are empty before the method returns.
        // The account stays on the server, and later tests sign in to it.
        register.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit();
        return email;
    }

    @Test
    public void registerFromLoginSavesTheUserAndClosesBoth() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        // The register screen is started for a result. Using that same intent to build it and
        // later in receiveResult lets Robolectric match the result to the original request.
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        String email = newEmail();
        RegisterActivity register = fillRegister(intent, email, "Ivan", "secret1", "secret1");
        register.findViewById(R.id.btn_register).performClick();
        await(register::isFinishing);

        assertEquals(register.getString(R.string.toast_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(email, FonApplication.getInstance().getCurrentUser().getEmail());
        assertEquals("Ivan", FonApplication.getInstance().getCurrentUser().getName());
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        // Robolectric does not pass the result back on its own, so it is delivered here. The login
        // screen finishing shows that it closes on RESULT_OK.
        shadowOf(login).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertTrue(login.isFinishing());
    }

    /** Signs in an account made through the register screen; its favourites come along. */
    @Test
    public void loginSavesTheUserAndKeepsTheFavourites() throws Exception {
        String email = registerAccount("Olga", "pass12");
        // The favourite exists only on the server at this point, so it can reach the preferences
        // only through the sign-in.
        server.addFavorite(email, "1542");

        LoginActivity login = login(email, "pass12");
        SharedPreferences favorites = login.getSharedPreferences(FavoriteService.PREFS_FAVORITES, Context.MODE_PRIVATE);
        // Waits until the favourites set holds at least one id, meaning the sync after login has
        // written it.
        await(() -> !favorites.getStringSet(FavoriteService.KEY_IDS, Collections.emptySet()).isEmpty());

        assertTrue(login.isFinishing());
        assertEquals(login.getString(R.string.toast_logged), ShadowToast.getTextOfLatestToast());
        User user = FonApplication.getInstance().getCurrentUser();
        assertEquals("Olga", user.getName());
        assertEquals(email, user.getEmail());
        // Exactly one id: the stored set is what the server returned, with nothing else in it.
        assertEquals(Collections.singleton("1542"), favorites.getStringSet(FavoriteService.KEY_IDS, null));
    }

    @Test
    public void loginFieldChecks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_email, "x");
        // The field goes from x to empty, so the empty-email check runs on that change.
        type(login, R.id.et_email, "");
        assertEquals(login.getString(R.string.error_empty_email), error(login, R.id.tl_email));
        type(login, R.id.et_email, "not-an-email");
        assertEquals(login.getString(R.string.error_invalid_email), error(login, R.id.tl_email));
        type(login, R.id.et_email, "a@b.ru");
        assertNull(error(login, R.id.tl_email));

        type(login, R.id.et_pass, "x");
        type(login, R.id.et_pass, "");
        assertEquals(login.getString(R.string.error_empty_pass), error(login, R.id.tl_pass));
        // 3 and 17 characters are refused and 4 is accepted. So the allowed length starts at 4 and
        // ends somewhere between 4 and 16.
        type(login, R.id.et_pass, "abc");
        assertEquals(login.getString(R.string.error_pass_length_between), error(login, R.id.tl_pass));
        type(login, R.id.et_pass, "abcdefghijklmnopq");
        assertEquals(login.getString(R.string.error_pass_length_between), error(login, R.id.tl_pass));
        type(login, R.id.et_pass, "abcd");
        assertNull(error(login, R.id.tl_pass));
    }

    @Test
    public void loginRefusals() throws Exception {
        String email = registerAccount("Petr", "right1");

        LoginActivity wrongPass = login(email, "wrong1");
        await(() -> error(wrongPass, R.id.tl_pass) != null);
        // The toast and the pass field both carry the literal text from the server's error, not a
        // string resource.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("Wrong password", error(wrongPass, R.id.tl_pass));
        assertNull(FonApplication.getInstance().getCurrentUser());

        // For an unknown email the error lands on the email field instead, and the screen stays
        // open.
        LoginActivity unknown = login(newEmail(), "right1");
        await(() -> error(unknown, R.id.tl_email) != null);
        assertEquals("No account with this email", error(unknown, R.id.tl_email));
        assertTrue(!unknown.isFinishing());
    }

    @Test
    public void transportFailureShowsTheGeneralError() throws Exception {
        HttpHelper.BASE_URL = "http://127.0.0.1:1";
        LoginActivity login = login("a@b.ru", "abcd");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void registerChecksAndRefusals() throws Exception {
        RegisterActivity local = fillRegister(new Intent(), newEmail(), "Ivan", "secret1", "secret2");
        local.findViewById(R.id.btn_register).performClick();
        // No await is needed: the mismatch is caught on the screen itself before any request is
        // made.
        assertEquals(local.getString(R.string.error_pass_dont_match), error(local, R.id.tl_pass_repeat));
        type(local, R.id.et_pass_repeat, "secret1");
        // With the passwords now matching, the next refusal comes from the captcha field.
        type(local, R.id.et_captcha, "1");
        local.findViewById(R.id.btn_register).performClick();
        assertEquals(local.getString(R.string.error_wrong_captcha), error(local, R.id.tl_captcha));
        assertTrue(!local.isFinishing());

        String email = registerAccount("Ivan", "secret1");
        // Reuses the email that registerAccount just registered, so the refusal comes from the
        // server and lands on the email field.
        RegisterActivity taken = fillRegister(new Intent(), email, "Ivan", "secret1", "secret1");
        taken.findViewById(R.id.btn_register).performClick();
        await(() -> error(taken, R.id.tl_email) != null);
        assertEquals("This email is already registered", error(taken, R.id.tl_email));
        assertTrue(!taken.isFinishing());
    }

    @Test
    public void forgotPasswordForAKnownEmailEndsWithTheInfoDialog() throws Exception {
        String email = registerAccount("Anna", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_forgot_password).performClick();
        // This screen is started with plain startActivity, so its intent comes from
        // getNextStartedActivity.
        ForgotPassActivity forgot = Robolectric.buildActivity(ForgotPassActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(forgot, R.id.et_email, email);
        typeCaptcha(forgot);
        forgot.findViewById(R.id.btn_restore).performClick();
        // Success ends in an AlertDialog, so the test waits for the latest dialog to be one.
        // Clicking its positive button is what finishes the screen.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(forgot::isFinishing);
    }

    @Test
    public void forgotPasswordChecksAndUnknownEmail() throws Exception {
        ForgotPassActivity forgot = Robolectric.buildActivity(ForgotPassActivity.class).setup().get();
        type(forgot, R.id.et_email, newEmail());
        // A wrong captcha shows its error as soon as the text changes, with no click.
        type(forgot, R.id.et_captcha, "1");
        assertEquals(forgot.getString(R.string.error_wrong_captcha), error(forgot, R.id.tl_captcha));
        typeCaptcha(forgot);
        // With the right captcha the request goes out. An unknown email then puts the server's
        // message in both the toast and the email field.
        forgot.findViewById(R.id.btn_restore).performClick();
        await(() -> error(forgot, R.id.tl_email) != null);
        assertEquals("No account with this email", ShadowToast.getTextOfLatestToast());
        assertEquals("No account with this email", error(forgot, R.id.tl_email));
        assertTrue(!forgot.isFinishing());
    }
}
