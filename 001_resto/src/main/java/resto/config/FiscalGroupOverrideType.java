package resto.config;

/** Whether a group overrides the fiscal settings of its cash register. */
public enum FiscalGroupOverrideType {
    UNSPECIFIED
}
