package resto.back.store.services;

/** How the sum of a service is spread over the goods of an invoice. */
public enum DistributionAlgorithmType {
    DISTRIBUTION_NOT_SPECIFIED
}
