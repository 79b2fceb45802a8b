package ru.brivaren.melbet.outcomedef;

/**
 * The outcomes of the 1X2 market.
 */
public enum Outcome {
    /**
     * The names must match the page's bet-type text exactly, since EventDetailsParser reads them
     * with valueOf.
     */
    W1,
    X,
    W2
}
