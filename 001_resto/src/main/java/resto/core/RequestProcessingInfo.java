package resto.core;

/** What {@link RuntimeManager#assertStarted} needs to know about a request. */
public interface RequestProcessingInfo {
    RequestProcessingType getProcessingType();

    boolean isLicenseRequired();
}
