package com.aldelin.linkage.util;

import com.aldelin.linkage.App;

import java.text.ParseException;

/**
 * Checks an ID number for the ID-number input screen; the rules are those of IdCardValidator.
 */
public class IdCardParser {

    /**
     * The result is empty for a valid number; otherwise showMessage() tells the user why it is
     * invalid.
     */
    public static PendingMessage check(String idCard) {
        String message;
        try {
            message = IdCardValidator.validate(idCard);
        } catch (ParseException e) {
            // Only for the declared exception; validate reports a bad date through its own
            // message.
            message = "身份证号码中的出生日期无效";
        }
        return new PendingMessage(App.getInstance(), message);
    }
}
