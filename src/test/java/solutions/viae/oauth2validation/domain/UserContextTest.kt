/*
 * Checks the permission queries of UserContext against one fixed context that holds the global
 * permissions admin and user and, for the billing application only, read and write. The first test
 * covers the three global checks, each with a passing and a failing case and an empty list. The
 * second covers the application variants, whose first argument names the application, including an
 * application that is absent from applicationPermissions.
 */
package solutions.viae.oauth2validation.domain

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UserContextTest {
    /**
     * Both tests share this context; nothing here changes it, so the order in which the tests run
     * does not matter.
     */
    private val userContext = UserContext(
        userName = "alice",
        email = null,
        firstName = null,
        lastName = null,
        globalPermissions = setOf("admin", "user"),
        applicationPermissions = mapOf("billing" to setOf("read", "write")),
        attributes = mapOf()
    )

    @Test
    fun `global checks read globalPermissions and pass an empty list`() {
        assertTrue(userContext.hasAllThePermissions("admin", "user"))
        // A single permission that is not held (auditor) is enough to make the all-check fail.
        assertFalse(userContext.hasAllThePermissions("admin", "auditor"))
        assertTrue(userContext.hasNoneOfThePermissions("auditor"))
        // The none-check fails as soon as any listed permission (user) is held.
        assertFalse(userContext.hasNoneOfThePermissions("auditor", "user"))
        assertTrue(userContext.hasOneOfThePermissions("auditor", "user"))
        assertFalse(userContext.hasOneOfThePermissions("auditor"))
        // With no permissions asked for, all three checks are expected to pass, including the
        // one-of check, even though nothing matches.
        assertTrue(userContext.hasAllThePermissions())
        assertTrue(userContext.hasNoneOfThePermissions())
        assertTrue(userContext.hasOneOfThePermissions())
    }

    @Test
    fun `application checks read only that application's permissions`() {
        assertTrue(userContext.hasAllTheApplicationPermissions("billing", "read", "write"))
        // admin is a global permission but is not in billing's set, so this is false: application
        // checks never fall back to the global permissions.
        assertFalse(userContext.hasAllTheApplicationPermissions("billing", "read", "admin"))
        assertTrue(userContext.hasNoneOfTheApplicationPermissions("billing", "admin"))
        assertFalse(userContext.hasNoneOfTheApplicationPermissions("billing", "admin", "read"))
        assertTrue(userContext.hasOneOfTheApplicationPermissions("billing", "admin", "read"))
        assertFalse(userContext.hasOneOfTheApplicationPermissions("billing", "admin"))
        // an application missing from applicationPermissions holds nothing, not even global
        // permissions; an empty list still passes
        assertFalse(userContext.hasAllTheApplicationPermissions("reports", "user"))
        assertTrue(userContext.hasNoneOfTheApplicationPermissions("reports", "user"))
        assertFalse(userContext.hasOneOfTheApplicationPermissions("reports", "user"))
        // Even for an unknown application, an empty list passes the one-of check.
        assertTrue(userContext.hasOneOfTheApplicationPermissions("reports"))
    }
}
