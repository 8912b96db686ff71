/*
 * Immutable value for one EGAIS connection: the required name, fsRarId and url, an optional
 * terminal binding, and an optional collection of allowed terminal ids. The class exposes getters
 * and no setters, and every field is final. The short constructor and the no-argument constructor
 * both delegate to the six-argument constructor. Instances are stored as members of the
 * connections set in EgaisConnectionsSettings.
 */
package resto.external.egais.transfer;

import java.util.Collection;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.ConstructorWithoutArgs;
import resto.db.DataClassEntityField;
import resto.db.Guid;
import resto.external.egais.model.EgaisInternalDocumentStatus;

@DataClassEntityField
public class EgaisConnectionSettings {

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String name;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String fsRarId;

    /**
     * Every constructor shown leaves this field null, because the six-argument constructor assigns
     * null to it and to the two version fields below.
     */
    @Nullable
    private final String versionTtn;

    @Nullable
    private final String versionTtnNew;

    @Nullable
    private final EgaisInternalDocumentStatus versionTtnStatus;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String url;

    /**
     * Id терминала, к которому привязано данное подключение
     */
    @Nullable
    private final Guid terminalId;

    /**
     * Имя выбранной точки
     */
    @Nullable
    private final String terminalName;

    @Nullable
    private final Collection<Guid> allowedTerminals;

    /**
     * Конструктор без параметров для рефлексии. Служебный.
     */
    @ConstructorWithoutArgs(publicInSharp = true)
    protected EgaisConnectionSettings() {
        // Passes empty strings for the three required strings and null for the terminal fields, so
        // the non-null annotations still hold for a blank instance.
        this("", "", "", null, null, null);
    }

    public EgaisConnectionSettings(@org.jetbrains.annotations.NotNull String name, @org.jetbrains.annotations.NotNull String fsRarId, @org.jetbrains.annotations.NotNull String url) {
        this(name, fsRarId, url, null, null, null);
    }

    public EgaisConnectionSettings(
        @org.jetbrains.annotations.NotNull String name,
        @org.jetbrains.annotations.NotNull String fsRarId,
        @org.jetbrains.annotations.NotNull String url,
        @Nullable Guid terminalId,
        @Nullable String terminalName,
        @Nullable Collection<Guid> allowedTerminals
    ) {
        this.name = name;
        this.fsRarId = fsRarId;
        this.versionTtn = null;
        this.versionTtnNew = null;
        this.versionTtnStatus = null;
        this.url = url;
        this.terminalId = terminalId;
        this.terminalName = terminalName;
        // The caller's collection is stored by reference, not copied, so later changes the caller
        // makes to it show through getAllowedTerminals.
        this.allowedTerminals = allowedTerminals;
    }

    @org.jetbrains.annotations.NotNull
    public String getName() {
        return name;
    }

    @org.jetbrains.annotations.NotNull
    public String getFsRarId() {
        return fsRarId;
    }

    @Nullable
    public String getVersionTtn() {
        return versionTtn;
    }

    @Nullable
    public String getVersionTtnNew() {
        return versionTtnNew;
    }

    @Nullable
    public EgaisInternalDocumentStatus getVersionTtnStatus() {
        return versionTtnStatus;
    }

    @org.jetbrains.annotations.NotNull
    public String getUrl() {
        return url;
    }

    @Nullable
    public Guid getTerminalId() {
        return terminalId;
    }

    @Nullable
    public String getTerminalName() {
        return terminalName;
    }

    @Nullable public Collection<Guid> getAllowedTerminals() {
        return allowedTerminals;
    }

    @Override
    public String toString() {
        // Prints name, fsRarId, url, terminalId and terminalName only, so the version fields and
        // allowedTerminals never appear. The class does not override equals or hashCode, so two
        // instances with equal field values stay distinct members of a HashSet.
        return "EgaisConnectionSettings{" +
                "name='" + name + '\'' +
                ", fsRarId='" + fsRarId + '\'' +
                ", url='" + url + '\'' +
                ", terminalId='" + terminalId + '\'' +
                ", terminalName='" + terminalName + '\'' +
                '}';
    }
}
