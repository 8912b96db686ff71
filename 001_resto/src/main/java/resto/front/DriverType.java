/*
 * Enum of device drivers. Each constant is paired with a fixed string, which getDriverTypeName
 * returns, and that string is not derived from the identifier; for example, CAS_SCALE gives
 * "CASScaleDriver" and SPARK_CASHREGISTER gives "SparkDriver".
 */
package resto.front;

import javax.validation.constraints.NotNull;

import resto.db.DataClass;

@DataClass
public enum DriverType {

    CAS_SCALE("CASScaleDriver"),
    MASSA_SCALE("MassaScaleDriver"),
    SHTRIH_SCALE("ShtrihScaleDriver"),
    SHTRIH_PRINT_SCALE("ShtrihPrintScaleDriver"),
    DIGI_SCALE("DigiScaleDriver"),
    SPARK_CASHREGISTER("SparkDriver"),
    SPARK_FN_CASHREGISTER("SparkFnDriver")
    ;

    @NotNull
    @org.jetbrains.annotations.NotNull
    private final String driverTypeName;

    DriverType(@org.jetbrains.annotations.NotNull String driverTypeName) {
        this.driverTypeName = driverTypeName;
    }

    @org.jetbrains.annotations.NotNull
    public String getDriverTypeName() {
        return driverTypeName;
    }
}
