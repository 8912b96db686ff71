/*
 * Pairs a code page number with the raw printer command that selects it; two mappings are compared
 * by value.
 */
package resto.devices.agent;

import java.util.Objects;

import resto.db.DataClassEntityField;

/** The raw command that switches a printer to a code page. */
@DataClassEntityField
public class CodePageCommandMapping {
    private int codePage;
    private String command;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CodePageCommandMapping that = (CodePageCommandMapping) o;
        // Equal only when both the code page and the command match; a null command equals only
        // another null command.
        return codePage == that.codePage && Objects.equals(command, that.command);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal mappings always get equal hash
        // codes.
        return Objects.hash(codePage, command);
    }
}
