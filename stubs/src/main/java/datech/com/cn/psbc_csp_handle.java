package datech.com.cn;

/**
 * Stand-in for the key management platform's (csp) session handle that the MAC calls take; the
 * stand-in keeps nothing in it.
 */
public class psbc_csp_handle {
}
