package com.obtevio.database;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UserProfileTest {
    @Test
    public void inputChecksAcceptOneToMax() {
        String chars = "123456789012345678";
        assertFalse(UserProfile.isValidCode(null));
        assertFalse(UserProfile.isValidCode(""));
        assertTrue(UserProfile.isValidCode("8"));
        assertTrue(UserProfile.isValidCode(chars.substring(0, 4)));
        assertFalse(UserProfile.isValidCode(chars.substring(0, 5)));
        assertFalse(UserProfile.isValidName(null));
        assertFalse(UserProfile.isValidName(""));
        assertTrue(UserProfile.isValidName(chars.substring(0, 17)));
        assertFalse(UserProfile.isValidName(chars));
        assertFalse(UserProfile.isValidLabel(null));
        assertFalse(UserProfile.isValidLabel(""));
        assertTrue(UserProfile.isValidLabel(chars.substring(0, 17)));
        assertFalse(UserProfile.isValidLabel(chars));
        assertFalse(UserProfile.isValidKey(null));
        assertFalse(UserProfile.isValidKey(""));
        assertTrue(UserProfile.isValidKey(chars.substring(0, 8)));
        assertFalse(UserProfile.isValidKey(chars.substring(0, 9)));
    }
}
