// Stand-in for the asset-management host, written from this project's callers.
package psdi.security;

/** The user on whose behalf Mbo sets are opened. */
public class UserInfo {
}
