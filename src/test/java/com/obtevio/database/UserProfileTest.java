/*
 * Checks the bounds of UserProfile's input validators: null and empty strings fail, and the
 * lengths allowed are 1 to 4 for a country code, 1 to 17 for a phone or label, and 1 to 8 for a
 * password.
 */
package com.obtevio.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserProfileTest {
    @Test
    public void inputChecksAcceptOneToMax() {
        // Prefixes of this 18-character string give inputs of an exact length; for example,
        // substring(0, 5) is 5 characters, one more than a country code allows.
        String chars = "123456789012345678";
        assertFalse(UserProfile.isValidCountryCode(null));
        assertFalse(UserProfile.isValidCountryCode(""));
        assertTrue(UserProfile.isValidCountryCode("8"));
        assertTrue(UserProfile.isValidCountryCode(chars.substring(0, 4)));
        assertFalse(UserProfile.isValidCountryCode(chars.substring(0, 5)));
        assertFalse(UserProfile.isValidPhone(null));
        assertFalse(UserProfile.isValidPhone(""));
        assertTrue(UserProfile.isValidPhone(chars.substring(0, 17)));
        assertFalse(UserProfile.isValidPhone(chars));
        assertFalse(UserProfile.isValidLabel(null));
        assertFalse(UserProfile.isValidLabel(""));
        assertTrue(UserProfile.isValidLabel(chars.substring(0, 17)));
        assertFalse(UserProfile.isValidLabel(chars));
        assertFalse(UserProfile.isValidPassword(null));
        assertFalse(UserProfile.isValidPassword(""));
        assertTrue(UserProfile.isValidPassword(chars.substring(0, 8)));
        assertFalse(UserProfile.isValidPassword(chars.substring(0, 9)));
    }
}
