package resto.devices;

/** The place of settlement a cash register reports on its fiscal cheques. */
public class SettlementPlace {
}
