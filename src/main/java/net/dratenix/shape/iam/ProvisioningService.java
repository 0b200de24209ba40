/*
 * Creates user accounts and drives their activation and password-reset flows on top of
 * ConfManager, PasswordService and EmailSender, each reached through its INSTANCE singleton.
 * Sign-up hashes the password, registers the user, creates an account bound to a role and mails a
 * link that carries the account's challenge. Activation and password change later come back with
 * that challenge. Password reset instead mints a random challenge tied to the email.
 */
package net.dratenix.shape.iam;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.config.Setup;
import net.dratenix.nojs.services.email.EmailSender;
import net.dratenix.shape.data.api.IPersistenceManager;

public class ProvisioningService {

    /**
     * Built once when the class loads, taking its persistence manager and setup from AppContext at
     * that moment.
     */
    public static final ProvisioningService INSTANCE = new ProvisioningService(AppContext.persistenceManager(), AppContext.getSetup());
    private static final String ROLE_MAILING_LIST = "role-mailing-list";
    private final Setup setup;
    private final IPersistenceManager pm;

    private ProvisioningService(final IPersistenceManager persistenceManager, Setup setup) {
        this.setup = setup;
        this.pm = persistenceManager;
    }

    public String provisionUser(String hostname, String email, String name, String surname, String nickname, String password) throws Exception {
        String challenge;
        ConfManager confManager = ConfManager.INSTANCE;
        // Hashing runs before registration; if it throws, the exception propagates and nothing is
        // registered.
        String passwordHash = PasswordService.INSTANCE.passwordBasedKeyDerivationFunction(password);
        // The nickname argument is discarded and the email is stored as the nickname.
        nickname = email;
        String idUser = confManager.registerUser(name, surname, email, nickname, passwordHash);
        // A null id from registerUser means no user was created; then no mail is sent and null is
        // returned.
        if (null != idUser) {
            challenge = confManager.defaultCreateAccount(idUser, "localhost", "role-self-provisioning");
            String subject = "[" + hostname + "] - User Activation";
            String body = "You requested a new account on %s.\n\nIn order to activate the new user, copy the following link into the address bar of your browser:\n\n<a href=\"https://%s/provision/activate/%s\">https://%s/provision/activate/%s</a>\n";
            EmailSender.INSTANCE.send(email, subject, String.format(body, hostname, hostname, challenge, hostname, challenge));
        }
        return idUser;
    }

    public void provisionMailingListAccount(String hostname, String email, String name, String surname, String nickname, String password) {

        // Unlike provisionUser, a failure here surfaces only as a null challenge, which suppresses
        // the confirmation mail.
        String challenge = provisionUserWithRole(hostname, email, name, surname, nickname, password, ROLE_MAILING_LIST);

        if (null != challenge) {
            String subject = "[" + hostname + "] - Mail Subscription";
            String body = "You subscribed to a Mailing List on %s.\n\nPlease confirm by opening the following link:\n\nhttps://%s/provision/activate/%s\n";
            EmailSender.INSTANCE.send(email, subject, String.format(body, hostname, hostname, challenge));
        }


    }

    public String provisionUserWithRole(String hostname, String email, String name, String surname, String nickname, String password, String role) {
        String challenge;
        ConfManager confManager = ConfManager.INSTANCE;
        String passwordHash;
        try {
            // A hashing failure is printed and turned into a null return instead of an exception.
            passwordHash = PasswordService.INSTANCE.passwordBasedKeyDerivationFunction(password);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        nickname = email;
        String idUser = confManager.registerUser(name, surname, email, nickname, passwordHash);
        if (null != idUser) {
            challenge = confManager.defaultCreateAccount(idUser, "localhost", role);
            // Returns the account's challenge rather than the user id, because callers build the
            // activation link from it.
            return challenge;
        }
        return null;
    }

    public void changePassword(String challenge, String password) {
        ConfManager confManager = ConfManager.INSTANCE;

        try {
            String passwordHash = PasswordService.INSTANCE.passwordBasedKeyDerivationFunction(password);
            // The challenge selects which stored credential receives the new hash.
            confManager.updatePassword(challenge, passwordHash);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            // Only the two checked hashing exceptions are converted, and the original cause is not
            // attached.
            throw new IllegalStateException("Password change failed");
        }
    }

    public void initiatePasswordReset(String hostname, String email) {
        ConfManager confManager = ConfManager.INSTANCE;
        // A fresh random UUID per request becomes the reset challenge, stored against the email
        // before the mail goes out.
        String challenge = UUID.randomUUID().toString();
        confManager.setupChallenge(email, challenge);
        String subject = "[" + hostname + "] - Password Change";
        String body = "You requested a password change.\n\nTo proceed, copy the following link into the address bar of your browser:\n<a href=\"https://%s/password/rescue/%s\">https://%s/password/rescue/%s</a>\n";
        EmailSender.INSTANCE.send(email, subject, String.format(body, hostname, challenge, hostname, challenge));
    }

    public void activateAccount(String challenge) {
        ConfManager confManager = ConfManager.INSTANCE;
        // A false result means no account matched the challenge, and it is reported to the caller
        // as an IllegalArgumentException.
        if (!confManager.activateAccount(challenge)) {
            throw new IllegalArgumentException("No account for this challenge");
        }
    }

    public void updatePasswordHash(String challenge, String password) {
        ConfManager confManager = ConfManager.INSTANCE;

        confManager.updatePassword(challenge, password);
    }
}
