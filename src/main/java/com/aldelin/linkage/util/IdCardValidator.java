package com.aldelin.linkage.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks an 18-character PRC resident ID number: 17 digits followed by a digit or X, a real birth
 * date (yyyyMMdd in characters 7 to 14) that is not in the future, and the ISO 7064 MOD 11-2 check
 * character.
 */
public class IdCardValidator {

    /**
     * Weight i is 2^(17 - i) mod 11: 2^17 mod 11 = 7 for the first digit, 2 for the last.
     */
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Index sum % 11 picks the required check character; for example, sum % 11 = 2 requires X.
     */
    private static final String CHECK_CODES = "10X98765432";

    /**
     * Returns "" for a valid number, otherwise the reason it is invalid, ready to show to the user.
     * A lower-case x is accepted as the check character. An unreadable birth date is returned as a
     * message too, so the declared ParseException is not thrown in practice.
     */
    public static String validate(String idCard) throws ParseException {
        if (idCard == null || idCard.length() != 18) {
            return "身份证号码应为18位";
        }
        if (!idCard.matches("\\d{17}[\\dXx]")) {
            return "身份证号码前17位应为数字，最后一位应为数字或X";
        }

        String birthText = idCard.substring(6, 14);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Strict parsing, so a date such as 19990230 fails instead of rolling over into March.
        format.setLenient(false);
        Date birth;
        try {
            birth = format.parse(birthText);
        } catch (ParseException e) {
            return "身份证号码中的出生日期无效";
        }
        if (birth.after(new Date())) {
            return "身份证号码中的出生日期无效";
        }

        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // The regex above guarantees that these 17 characters are digits.
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        if (CHECK_CODES.charAt(sum % 11) != Character.toUpperCase(idCard.charAt(17))) {
            return "身份证号码校验位错误，不是合法的身份证号码";
        }
        return "";
    }
}
