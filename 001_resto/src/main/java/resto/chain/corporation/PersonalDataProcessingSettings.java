package resto.chain.corporation;

/** How the chain handles guests' personal data. */
public class PersonalDataProcessingSettings {
}
