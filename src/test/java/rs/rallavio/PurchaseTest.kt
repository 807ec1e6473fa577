/*
 * Checks the account site's pure URL rules and the verifier's answer. It covers how an address
 * reduces to a secure origin, when a finished page load counts as landing on the site's login
 * page, and how an HTTP status and a JSON body combine into a verdict.
 */
package rs.rallavio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The account site's origin, its login page, and the verifier's answer. */
class PurchaseTest {
    private val site = "https://Account.example/"

    @Test
    fun originsAreSecureAndCompareWithTheDefaultPort() {
        // The origin keeps the host's case and the scheme and host as given. It drops the path,
        // the query and the default port 443, but keeps any other port. An address that isn't
        // https with a valid host gives null.
        assertEquals("https://Account.example", AccountOrigin.of("https://Account.example:443/shop?x=1"))
        assertEquals("https://account.example:8443", AccountOrigin.of("https://account.example:8443"))
        assertNull(AccountOrigin.of("http://account.example"))
        assertNull(AccountOrigin.of("https:opaque"))
        assertNull(AccountOrigin.of("https://bad host"))
        // Matching ignores host case and treats 443 as the site's implicit port. A different port
        // or scheme, or a missing host, fails.
        assertTrue(AccountOrigin.matches(site, "https", "account.EXAMPLE", 443))
        assertFalse(AccountOrigin.matches(site, "https", "account.example", 8443))
        assertFalse(AccountOrigin.matches(site, "http", "account.example", -1))
        assertFalse(AccountOrigin.matches(site, "https", null, -1))
    }

    @Test
    fun theFirstLandingOnTheSiteIsJudgedAndALoginPageSaysWhy() {
        val landing = PurchaseSession.Landing(site)
        landing.start(sessionSent = true)
        assertNull(landing.finished("https://elsewhere.example/login"))
        // Off-site and unparseable addresses give null and don't use up the verdict, because the
        // login page after them is still judged.
        assertNull(landing.finished("not a url%"))
        // The login path is matched without regard to case and as a whole segment, so /loginx
        // doesn't count.
        assertEquals(PurchaseSession.loginPageReason(true), landing.finished("https://account.example/Login/form"))
        // One verdict until asked again.
        assertNull(landing.finished("https://account.example/login"))
        landing.again()
        assertNull(landing.finished("https://account.example/shop"))
        // A fresh start allows another verdict, here with :443 written out.
        landing.start(sessionSent = false)
        assertEquals(PurchaseSession.loginPageReason(false), landing.finished("https://account.example:443/login"))
        assertTrue(PurchaseSession.loginPageReason(false).contains("had no session"))

        assertFalse(PurchaseSession.isLoginPage("https://account.example/loginx", site))
        assertFalse(PurchaseSession.isLoginPage("https://other.example/login", site))
        assertFalse(PurchaseSession.isLoginPage(null, site))
    }

    @Test
    fun theVerifierGrantsOnlyA2xxThatSaysGranted() {
        val granted = VerifyAnswer.parse(200, """{"granted":true,"final":true,"consume":true}""")
        assertTrue(granted.granted && granted.final && granted.consume)
        assertNull(granted.error)
        // Granting needs a 2xx status. The same granting body under 500 grants nothing, and its
        // error names the status.
        val serverError = VerifyAnswer.parse(500, """{"granted":true,"consume":true}""")
        assertFalse(serverError.granted || serverError.consume)
        assertEquals("not granted (500)", serverError.error)
        assertEquals("expired", VerifyAnswer.parse(403, """{"final":true,"error":"expired"}""").error)
        assertTrue(VerifyAnswer.parse(403, """{"final":true}""").final)
        // A body that can't be read gives neither grant nor final, and its error names the status.
        val unreadable = VerifyAnswer.parse(502, "<html>")
        assertFalse(unreadable.granted || unreadable.final)
        assertEquals("bad answer (502)", unreadable.error)
    }
}
