/*
 * Checks the licence rules through their public helpers: map validation results, case-insensitive
 * licence types, inclusive date comparison and signed day counts, the character interleave,
 * properties parsing, and decoding of an encoded key list. The last test builds its input with the
 * private encode method, so EncodedKeyList is checked against the inverse of its own format rather
 * than against fixed data.
 */
package com.telnonor.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.Test;

/**
 * The rules the licence check rests on: map validation, dates, and the text helpers.
 */
class LicenceRulesTest {

    /**
     * JUnit Jupiter makes a new test instance per test method by default, so these helpers start
     * fresh in each test.
     */
    private final LicenseMapValidator validator = new LicenseMapValidator();
    private final LicenseFileManager dates = new LicenseFileManager();

    @Test
    void validatorRefusesAMissingMapAndAWrongProductName() {
        // A null map and an empty map both give KEY_INVALID, so callers need no null check of
        // their own.
        assertEquals(LicenseKeyStatus.KEY_INVALID, validator.validateLicenseMap(null));
        assertEquals(LicenseKeyStatus.KEY_INVALID, validator.validateLicenseMap(Collections.emptyMap()));
        // Every hidden key reads the same entry here: a product name that is not the expected
        // one, then an owner that is not an e-mail address, make the key invalid.
        assertEquals(LicenseKeyStatus.KEY_INVALID,
                validator.validateLicenseMap(Collections.singletonMap(LicenseConstants.licenseKeys.get(9), "other")));
        assertEquals(LicenseKeyStatus.KEY_INVALID,
                validator.validateLicenseMap(Collections.singletonMap(LicenseConstants.licenseKeys.get(9),
                        LicenseConstants.licenseKeys.get(10))));
    }

    @Test
    void licenceTypesMatchIgnoringCase() {
        // Lower-case "trial" and mixed-case "Unlimited" are accepted, so case is ignored;
        // "COMMERCIAL" fails because it is another type, not because of its case.
        assertTrue(LicenseMapValidator.isTrialType("trial"));
        assertFalse(LicenseMapValidator.isTrialType("COMMERCIAL"));
        assertTrue(LicenseCheckerBase.isUnlimitedType("Unlimited"));
    }

    @Test
    void dateBoundsAreInclusive() {
        // Equal dates count as before, so a date equal to the bound still passes.
        assertTrue(dates.isDateBefore("01/02/2026", "01/02/2026"));
        assertTrue(dates.isDateBefore("01/02/2026", "02/02/2026"));
        assertFalse(dates.isDateBefore("03/02/2026", "02/02/2026"));
    }

    @Test
    void daysBetweenCountsWholeDaysAndFlagsBadDates() {
        // The two strings differ by ten only in their first field and give 10, so dates read as
        // day/month/year; swapping them gives -10, so the result is the second date minus the
        // first.
        assertEquals(10, dates.daysBetween("01/03/2026", "11/03/2026"));
        assertEquals(0, dates.daysBetween("11/03/2026", "11/03/2026"));
        assertEquals(-10, dates.daysBetween("11/03/2026", "01/03/2026"));
        // An unparseable date yields -1 instead of an exception.
        assertEquals(-1, dates.daysBetween("not a date", "11/03/2026"));
        // getDateAfterDays(0) must give today's date in the same text format as formatDate.
        String today = dates.formatDate(System.currentTimeMillis());
        assertEquals(today, dates.getDateAfterDays(0));
    }

    @Test
    void interleaveEndsPlacesCharactersAtBothEnds() {
        // Characters at even positions go to the front and those at odd positions fill in from the
        // back: a, c, e lead and d, b follow, giving "acedb".
        assertEquals("acedb", LicenceSupport.interleaveEnds("abcde"));
        assertEquals("acdb", LicenceSupport.interleaveEnds("abcd"));
        assertEquals("", LicenceSupport.interleaveEnds(""));
    }

    @Test
    void propertiesTextBecomesAMap() {
        // Properties trims the blanks around "=" and skips the "#" line, so two entries remain and
        // days maps to "30", not " 30".
        Properties properties = LicenceSupport.parseProperties("type=trial\ndays = 30\n# comment\n");
        Map<String, String> map = LicenceSupport.toMap(properties);
        assertEquals(2, map.size());
        assertEquals("trial", map.get("type"));
        assertEquals("30", map.get("days"));
    }

    @Test
    void encodedKeyListDecodesDataTheTestEncodes() {
        // "second key" checks that a space survives the round trip.
        List<String> keys = Arrays.asList("first", "second key", "3");
        assertEquals(keys, new EncodedKeyList(encode(keys)).decodeKeys());
        // decodeKeys returns a list that refuses changes.
        assertThrows(UnsupportedOperationException.class,
                () -> new EncodedKeyList(encode(keys)).decodeKeys().add("x"));
        // 300 lies outside the byte range the encoder writes, and decoding it must fail with
        // NumberFormatException.
        assertThrows(NumberFormatException.class, () -> new EncodedKeyList("300").decodeKeys());
    }

    /** Joins the keys, undoes interleaveEnds, Base64-encodes and writes the bytes as decimals. */
    private static String encode(List<String> keys) {
        // The round trip holds only while EncodedKeyList splits on this same ":::" separator.
        String joined = String.join(":::", keys);
        char[] shuffled = new char[joined.length()];
        int start = 0;
        int end = joined.length() - 1;
        int counter = 0;
        // Characters are taken alternately from the front and the back, so "abcde" becomes
        // "aebdc", which interleaveEnds turns back into "abcde"; with an odd length the break
        // stops after the middle character.
        while (start <= end) {
            shuffled[counter++] = joined.charAt(start++);
            if (start > end) {
                break;
            }
            shuffled[counter++] = joined.charAt(end--);
        }
        byte[] base64 = Base64.encodeBase64(new String(shuffled).getBytes(StandardCharsets.UTF_8));
        // Base64 output is ASCII, so every decimal is non-negative; "a" encodes to "YQ==" and is
        // written as "89,81,61,61".
        StringJoiner values = new StringJoiner(",");
        for (byte b : base64) {
            values.add(String.valueOf(b));
        }
        return values.toString();
    }
}
