/*
 * Builds and mails a usage report for the previous business day when a Timer runs it. perform asks
 * DailyAnalytics for the daily users, the 100 clients with the most hits and the 100 most visited
 * pages. It also triggers DeviceAnalytics' daily device calculation. It then formats the two lists
 * as tab-separated text and sends them in a single email.
 */
package net.dratenix.nojs.server.task;

import java.util.List;
import java.util.TimerTask;

import net.dratenix.nojs.services.email.EmailSender;
import net.dratenix.nojs.telemetry.DailyAnalytics;
import net.dratenix.nojs.telemetry.DeviceAnalytics;
import net.dratenix.nojs.utils.TimeUtils;
import net.dratenix.shape.data.api.IDto;

public class DailyTask extends TimerTask {

    @Override
    public void run() {
        // Delegates to perform so the report can also be produced directly, outside a Timer.
        perform();
    }


    public void perform() {
        System.out.println(TimeUtils.epochString() + ": running MaintenanceTask");
        String yesterday = TimeUtils.bizPrevDay();
        String dailyUsers = DailyAnalytics.INSTANCE.createDailyStats(yesterday);
        List<IDto> clients = DailyAnalytics.INSTANCE.clientsWithHigestHits(yesterday, 100);
        List<IDto> pages = DailyAnalytics.INSTANCE.mostVisitedPages(yesterday, 100);

        // Called only for its effect; nothing it returns goes into the mail.
        DeviceAnalytics.INSTANCE.calculateDailyDevices(yesterday);


        StringBuilder visitors = new StringBuilder();

        // The header names eight columns, matching the eight values written for each client row
        // below; %n gives the platform line separator.
        visitors.append(String.format("ip\t npages\t country\t city\t loc\t postal \t region \t timezone%n"));
        for (IDto dto : clients) {
            visitors.append(String.format("%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%n", dto.get("ip"), dto.get("npages"), dto.get("country"), dto.get("city"),
                    dto.get("loc"), dto.get("postal"), dto.get("region"), dto.get("timezone")
            ));
        }

        StringBuilder visitedPages = new StringBuilder();
        for (IDto dto : pages) {
            visitedPages.append(String.format("nhits: [%s]\t page: [%s] %n", dto.get("nhits"), dto.get("page")));
        }



        // The four %s slots are filled in order with the day, the daily users string, the visitor
        // table and the page list; the pre element keeps tabs and line breaks when the mail is
        // shown as HTML.
        String body = "<pre>\n" +
                "Users for %s : %s\n" +
                "------------------------------\n" +
                "\n" +
                "\n" +
                "The users with highest hits\n" +
                "------------------------------\n" +
                "%s\n" +
                "\n" +
                "\n" +
                "The most visited pages\n" +
                "------------------------------\n" +
                "%s\n" +
                "</pre>\n";


        EmailSender.INSTANCE.send("admin@mail.example", "[nojs] Daily Maintenance",
                String.format(body, yesterday, dailyUsers, visitors.toString(), visitedPages.toString())
        );
    }


}
