package net.dratenix.shape.iam;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.dratenix.nojs.selfprovisioning.UserValidationHelper;

import org.junit.jupiter.api.Test;

class PasswordServiceTest {

    @Test
    void hashesAreSaltedAndCheckedAgainstThePassword() throws Exception {
        String stored = PasswordService.INSTANCE.passwordBasedKeyDerivationFunction("password1");
        assertNotEquals(stored, PasswordService.INSTANCE.passwordBasedKeyDerivationFunction("password1"));
        assertTrue(PasswordService.INSTANCE.check("password1", stored));
        assertFalse(PasswordService.INSTANCE.check("password2", stored));
        assertFalse(PasswordService.INSTANCE.check("password1", "password1"));
        assertFalse(PasswordService.INSTANCE.check("password1", null));
    }

    @Test
    void formFieldsAreValidated() {
        assertTrue(UserValidationHelper.validatePassword("12345678"));
        assertFalse(UserValidationHelper.validatePassword("1234567"));
        assertFalse(UserValidationHelper.validatePassword(null));
        assertTrue(UserValidationHelper.validateEmail("ann@mail.example"));
        assertFalse(UserValidationHelper.validateEmail("ann@mail"));
        assertFalse(UserValidationHelper.validateEmail("ann.mail.example"));
        assertFalse(UserValidationHelper.validateFirstName("  "));
        assertFalse(UserValidationHelper.validateNotEmpty(null));
    }
}
