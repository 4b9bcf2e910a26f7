package com.quaranor.walkietalkie.chat;

/**
 * The older version's name of EUGeneralClass.
 */
public class eu_consent_Class extends EUGeneralClass {
}
