package com.quaranor.walkietalkie.chat;

/**
 * The older version's name of EUGeneralHelper.
 */
public class eu_consent_Helper extends EUGeneralHelper {
}
