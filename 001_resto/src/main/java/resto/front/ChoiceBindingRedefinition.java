package resto.front;

import resto.db.DataClassEntityField;

/** A department-specific change of the modifier schema of a product. */
@DataClassEntityField
public class ChoiceBindingRedefinition {
}
