package com.melnerio.bellamy.blereader.event;

/**
 * Published when a card has been added to the bracelet.
 */
public class CardEvents {
}
