/*
 * Raw printer command strings for text, barcode, QR code, logo, bell and pulse, each nullable by
 * default. It also holds an updatable list that maps code pages to commands. equals and hashCode
 * compare all seven values, so this class works as a value inside PortWriterDriverSettings
 * comparisons.
 */
package resto.devices.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotNull;

import org.jetbrains.annotations.Nullable;

import resto.db.DataClassEntityField;
import resto.db.DefaultNull;
import resto.db.Updatable;

@DataClassEntityField
public class PrinterRawCommandSettings {

    @DefaultNull
    @Nullable
    private String text;

    @DefaultNull
    @Nullable
    private String barcode;

    @DefaultNull
    @Nullable
    private String qrcode;

    @DefaultNull
    @Nullable
    private String logo;

    @DefaultNull
    @Nullable
    private String bell;

    @DefaultNull
    @Nullable
    private String pulse;

    @Updatable
    @NotNull
    @org.jetbrains.annotations.NotNull
    private List<CodePageCommandMapping> codePageCommandMapping = new ArrayList<>();

    /**
     * Protected no-argument constructor; instances are expected to come from the populating code,
     * leaving all command strings null.
     */
    protected PrinterRawCommandSettings(){
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PrinterRawCommandSettings that = (PrinterRawCommandSettings) o;
        // List equality compares elements in order, so the same mappings in a different order make
        // two settings unequal.
        return Objects.equals(text, that.text) &&
                Objects.equals(barcode, that.barcode) &&
                Objects.equals(qrcode, that.qrcode) &&
                Objects.equals(logo, that.logo) &&
                Objects.equals(bell, that.bell) &&
                Objects.equals(pulse, that.pulse) &&
                Objects.equals(codePageCommandMapping, that.codePageCommandMapping);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven values equals compares, so equal instances always hash alike.
        return Objects.hash(text, barcode, qrcode, logo, bell, pulse, codePageCommandMapping);
    }
}
