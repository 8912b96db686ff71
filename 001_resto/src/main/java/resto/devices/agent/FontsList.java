/*
 * Successful agent reply that carries a list of font names. The list is null until setFontsList or
 * the populating code assigns it.
 */
package resto.devices.agent;

import java.util.List;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public class FontsList extends AgentOkResult {
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<String> fonts;

    @org.jetbrains.annotations.NotNull
    public List<String> getFontsList() {
        return fonts;
    }

    public void setFontsList(@org.jetbrains.annotations.NotNull List<String> fontsList) {
        // Stores the given list itself, not a copy.
        this.fonts = fontsList;
    }
}
