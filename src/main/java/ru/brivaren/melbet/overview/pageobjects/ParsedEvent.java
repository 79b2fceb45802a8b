/*
 * An immutable event link: its id, its absolute url and an optional sport id.
 */
package ru.brivaren.melbet.overview.pageobjects;

import lombok.Value;
import lombok.With;

@Value
@With
public class ParsedEvent {

    String id;

    String url;

    Integer sportId;
}
