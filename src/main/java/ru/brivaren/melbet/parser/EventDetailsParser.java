/*
 * Reads an event page's scoreboard and its 1X2 odds into ParsedEventDetails. Anything missing from
 * the page becomes null, or leaves the odds map without that outcome, and the parser does not
 * fail.
 */
package ru.brivaren.melbet.parser;

import java.util.EnumMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import ru.brivaren.melbet.outcomedef.Outcome;

/**
 * Parses an event's page.
 */
public class EventDetailsParser {

    public ParsedEventDetails parse(Document document, String pageUrl) {
        Elements teams = document.select(".c-scoreboard-team__name");
        String matchTime = text(document.selectFirst(".c-scoreboard-time"));
        // A finished marker wins over a match time. Any time element counts as live, even an empty
        // one, because its text is "" and not null. A page with neither yields preMatch.
        String status;
        if (document.selectFirst(".c-scoreboard-finished") != null) {
            status = "finished";
        } else if (matchTime != null) {
            status = "live";
        } else {
            status = "preMatch";
        }
        // The first team name is home and the second is away. Any that are absent stay null.
        return ParsedEventDetails.builder()
                .homeTeam(text(teams.first()))
                .awayTeam(text(teams.size() > 1 ? teams.get(1) : null))
                .status(status)
                .matchTime(matchTime)
                .score(text(document.selectFirst(".c-scoreboard-score")))
                .odds(parseOdds(document))
                .build();
    }

    private static Map<Outcome, Double> parseOdds(Document document) {
        Map<Outcome, Double> odds = new EnumMap<>(Outcome.class);
        for (Element bet : document.select(".bet")) {
            try {
                // An unknown bet type or a non-numeric value throws IllegalArgumentException
                // (NumberFormatException is a subclass), and that bet is skipped. For example, a
                // W2 of 4.2 followed by a W2 of "-" keeps 4.2, and a bet of type 1X is ignored.
                odds.put(Outcome.valueOf(bet.select(".bet_type").text()), Double.valueOf(bet.select(".koeff").text()));
            } catch (IllegalArgumentException e) {
                // not an outcome of the 1X2 market, or not a number
            }
        }
        return odds;
    }

    private static String text(Element element) {
        return element == null ? null : element.text();
    }
}
