package resto.front.card;

import org.jetbrains.annotations.Nullable;

/** A swiped authorization card: what it holds, and how it is shown to people. */
public class AuthData {
    /** The text read from the card's track. */
    @Nullable
    private String slip;
    private String infoText;

    protected AuthData() {
    }

    @Nullable
    public String getSlip() {
        return slip;
    }

    public String getInfoText() {
        return infoText;
    }
}
