/*
 * Describes an authenticated user and answers permission checks against either the global set or a
 * per-application set. Global checks read globalPermissions directly. Application checks first
 * look up that application's set and treat an unknown application as granting nothing. Each check
 * returns true when no permissions are requested.
 */
package solutions.viae.oauth2validation.domain

data class UserContext(val userName: String,
                       val email: String?,
                       val firstName: String?,
                       val lastName: String?,
                       val globalPermissions: Set<String>,
                       val applicationPermissions: Map<String, Set<String>>,
                       val attributes: Map<String, Any>) {

    // An empty list of permissions is always satisfied.
    fun hasAllThePermissions(vararg permissions: String): Boolean =
            permissions.isEmpty() || permissions.all { this.globalPermissions.contains(it) }

    /**
     * Example: with {read} granted, asking for (write, admin) gives true, asking for (read, write)
     * gives false, and asking for nothing gives true.
     */
    fun hasNoneOfThePermissions(vararg permissions: String): Boolean =
            permissions.isEmpty() || permissions.none { this.globalPermissions.contains(it) }

    fun hasOneOfThePermissions(vararg permissions: String): Boolean =
            permissions.isEmpty() || permissions.any { this.globalPermissions.contains(it) }

    fun hasAllTheApplicationPermissions(application: String, vararg permissions: String): Boolean {
        // An application with no entry counts as an empty grant. A non-empty all or one check then
        // fails, and a none check passes.
        val grantedPermissions = this.applicationPermissions[application] ?: setOf()
        return permissions.isEmpty() || permissions.all { grantedPermissions.contains(it) }
    }

    fun hasNoneOfTheApplicationPermissions(application: String, vararg permissions: String): Boolean {
        val grantedPermissions = this.applicationPermissions[application] ?: setOf()
        return permissions.isEmpty() || permissions.none { grantedPermissions.contains(it) }
    }

    fun hasOneOfTheApplicationPermissions(application: String, vararg permissions: String): Boolean {
        val grantedPermissions = this.applicationPermissions[application] ?: setOf()
        return permissions.isEmpty() || permissions.any { grantedPermissions.contains(it) }
    }
}
