package com.bravalia.nikah;

/**
 * Empty class with no members; nothing in the shown code references it.
 */
public class DataBindingTriggerClass {}
