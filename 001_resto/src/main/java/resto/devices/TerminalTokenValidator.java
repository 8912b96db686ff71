package resto.devices;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.db.Guid;

/** The check of a secret a terminal presents against the tokens issued to it. */
public final class TerminalTokenValidator {
    private TerminalTokenValidator() {
    }

    /** Whether a valid token of the terminal has this secret. */
    public static boolean isValid(@NotNull Terminal terminal, @NotNull Guid secret) {
        return RestoServiceLocator.get(EntityManager.class).getAll(TerminalToken.class).stream()
                .anyMatch(token -> token.getTerminal().equals(terminal) && token.matches(secret));
    }
}
