package resto.front.card_processing.pulsar;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Embeddable;

import resto.db.DataClassEntityField;

/** What the Pulsar host answered to an operation: its reference number and authorization code. */
@DataClassEntityField
@Embeddable
@Access(AccessType.FIELD)
public class PulsarOperationData {
    private String referenceNumber;
    private String authCode;

    protected PulsarOperationData() {
    }
}
