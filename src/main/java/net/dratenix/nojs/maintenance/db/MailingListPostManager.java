/*
 * Emails a weekly post to every user who holds the mailing-list role. getRecipientsList goes from
 * role to accounts to users to collect addresses. sendOutMailingList renders the decoded Markdown
 * to HTML and places it between header and footer templates for a fixed host. It sends the result
 * to each recipient, records a telemetry metric per send, and finally sends to one fixed address.
 */
package net.dratenix.nojs.maintenance.db;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.dratenix.nojs.AppContext;
import net.dratenix.nojs.db.BackendPersistenceManager;
import net.dratenix.nojs.services.MarkDownService;
import net.dratenix.nojs.services.email.EmailSender;
import net.dratenix.nojs.services.joc.DataReaderService;
import net.dratenix.nojs.telemetry.Telemetry;
import net.dratenix.nojs.utils.Resources;
import net.dratenix.shape.data.api.IDto;

import org.apache.log4j.Logger;

public class MailingListPostManager {

    /**
     * Users whose account carries this role in shp_role receive the mailing.
     */
    public final static String ROLE_MAILING_LIST = "role-mailing-list";

    private static Logger log = Logger.getLogger("MailingListPostManager");

    public static MailingListPostManager INSTANCE = new MailingListPostManager();
    private static BackendPersistenceManager pm;

    private MailingListPostManager() {
        pm = AppContext.persistenceManager();
    }

    public List<String> getRecipientsList() {

        List<String> emailList = new ArrayList<>();

        List<IDto> roles = pm.query("select id from shp_role where name='%s'", ROLE_MAILING_LIST);
        // Without the role row no account can match, so the list comes back empty, not null.
        if(roles.isEmpty()) return emailList;
        String id_role = roles.get(0).get("id");

        List<IDto> accounts = pm.query("select id_user from shp_account where id_role='%s'", id_role);
        if(null == accounts) return emailList;

        for(IDto a : accounts) {
            String idUser = a.get("id_user");

            // One query per account. A user with no row is skipped, and a user who holds the role
            // through several accounts appears once per account, so that user gets several emails.
            List<IDto> emails = pm.query("select email from shp_user where id='%s'", idUser);
            if(!emails.isEmpty()) {
                String email = emails.get(0).get("email");
                emailList.add(email);
            }

        }

        return emailList;

    }


    public void sendOutMailingList(String code) {
        List<String> emailList = getRecipientsList();
        String hostname = "kevwe.com";
        // Header, rendered body and footer form one HTML string, which is reused unchanged for
        // every recipient.
        String prefix = Resources.template(getClass(), hostname, "ml-header.html");
        String postfix = Resources.template(getClass(), hostname, "ml-footer.html");

        String content = retrieveContent(hostname, code);
        String title =   DataReaderService.INSTANCE.retrieveTitleAsString("weekly", hostname, code);
        String htmlContent = MarkDownService.INSTANCE.toHtml(content);

        String message = prefix + htmlContent + postfix;


        for(String email : emailList) {
            System.out.println("Sending email to:" + email);
            EmailSender.INSTANCE.send(email, title, message);
            // The metric is recorded after each send call returns, keyed by the recipient address.
            Telemetry.INSTANCE.metric("email:send", email);
        }
        // a copy always goes to a fixed address
        EmailSender.INSTANCE.send("editor@mail.example", title, message);
    }


    public String retrieveContent(String hostname, String code) {
        String contentBase64 = DataReaderService.INSTANCE.retrieveContentAsString("weekly", hostname, code);
        // Example: a stored value aGVsbG8= decodes to hello. Naming UTF-8 explicitly keeps the
        // result the same whatever the platform default charset is.
        return new String(Base64.getDecoder().decode(contentBase64), StandardCharsets.UTF_8);
    }


}
