package resto.back.reports.export1c;

/** How one kind of operation is exported to the 1C accounting program. */
public class Export1COperationMapping {
}
