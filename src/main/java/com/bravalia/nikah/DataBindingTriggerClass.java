package com.bravalia.nikah;

/**
 * Empty class with no members; nothing references it.
 */
public class DataBindingTriggerClass {}
