/*
 * Logs in with the app's own LoginRequest: the right password must give code 0 and an Account
 * whose id matches and has two heads, and a wrong one must give code 3.
 */
package jp.drabelio.android.cl_smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.api.Account;
import app.api.request.LoginRequest;

/** The stand-in server answers the app's own requests, and XmlResponseParser binds its replies. */
public class StubServerTest extends AppTest {

    @Test
    public void loginBindsTheAccountAndAWrongPasswordIsRefused() {
        Reply ok = send(new LoginRequest("tanaka0034", "aoba2024", null));
        assertEquals(0, ok.code);
        Account account = (Account) ok.body;
        assertEquals("tanaka0034", account.accountId);
        assertEquals(2, account.heads.size());

        assertEquals(3, send(new LoginRequest("tanaka0034", "wrong", null)).code);
    }
}
