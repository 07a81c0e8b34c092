package com.norvirel.mobilesdk;

/**
 * A card read by the card-processing web service.
 */
public abstract class Card {

    /**
     * True when the service returned no usable data for the card.
     */
    public abstract boolean isEmpty();
}
