package com.briratec.app.util;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.constants.AndroidConstants;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks account e-mail addresses with the patterns of AndroidConstants.
 */
public class EmailValidator {

    private static final Pattern EMAIL = Pattern.compile(AndroidConstants.EMAIL_PATTERN);
    // EMAIL_DOMAIN_PATTERN lists only uppercase letters, so the address is uppercased first.
    private static final Pattern EMAIL_DOMAIN = Pattern.compile(AndroidConstants.EMAIL_DOMAIN_PATTERN);

    /**
     * A sandbox account is a valid address in the vendor's own domain, e.g. someone@briratec.com
     * for the vendor "briratec". Null and malformed addresses are not sandbox accounts.
     */
    public static boolean isValidSandboxEmail(String email) {
        if (email == null || !EMAIL.matcher(email).matches()) {
            return false;
        }
        Matcher domainMatcher = EMAIL_DOMAIN.matcher(email.toUpperCase(Locale.US));
        if (!domainMatcher.matches()) {
            return false;
        }
        String domain = domainMatcher.group(1);
        return domain.startsWith(BuildConfig.DEFAULT_VENDOR_NAME.toUpperCase(Locale.US) + ".");
    }
}
