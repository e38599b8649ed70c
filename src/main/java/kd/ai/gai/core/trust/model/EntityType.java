package kd.ai.gai.core.trust.model;

/**
 * Kinds of personal data the trust layer finds and masks. The names are what a privacy setting
 * (gai_piisetting.piitypes) lists, comma-separated.
 */
public enum EntityType {
    /** Mainland mobile phone number, 11 digits starting with 13-19. */
    PHONE_NUMBER,
    /** Resident identity card number, 18 characters with a birth date and a check character. */
    ID_CARD,
    /** E-mail address. */
    EMAIL,
    /** Bank card number, 16 to 19 digits passing the Luhn check. */
    BANK_CARD
}
