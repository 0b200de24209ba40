package net.dratenix.nojs.selfprovisioning;

import java.util.regex.Pattern;

/**
 * Checks of the fields that the registration, subscription and contact forms send; each fails on
 * null or blank.
 */
public class UserValidationHelper {

    public static final int MIN_PASSWORD_LENGTH = 8;
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private UserValidationHelper() {}

    public static boolean validateNotEmpty(String value) {
        return null != value && !value.isBlank();
    }

    public static boolean validateEmail(String email) {
        return validateNotEmpty(email) && EMAIL.matcher(email).matches();
    }

    public static boolean validateFirstName(String firstName) {
        return validateNotEmpty(firstName);
    }

    public static boolean validateSurname(String surname) {
        return validateNotEmpty(surname);
    }

    public static boolean validatePassword(String password) {
        // Spaces count toward the length; only an all-blank value is rejected first.
        return validateNotEmpty(password) && password.length() >= MIN_PASSWORD_LENGTH;
    }
}
