package pl.com.torn.evvotix.lang.modules.annotations;

/**
 * What a module method's parameter or result stands for.
 */
public enum PalioParamMeaning {
    CONNECTOR_NAME, PAGE_ID, PRIV_CODE, PRIV_ID, ROLE_ID, ROLE_NAME
}
