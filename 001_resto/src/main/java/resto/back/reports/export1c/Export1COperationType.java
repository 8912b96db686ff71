package resto.back.reports.export1c;

/** The kinds of operations exported to the 1C accounting program. */
public enum Export1COperationType {
    ;

    /** The mapping a new export setup starts with. */
    public Export1COperationMapping getDefaultMapping() {
        return new Export1COperationMapping();
    }
}
