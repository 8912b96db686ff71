/*
 * Shared column length limits and fixed placeholder texts for address fields; the address classes
 * size their columns with these values.
 */
package resto.front.address;

public class AddressConstants {
    /*
    Максимальные длины полей
     */
    public static final int MAX_ADDRESS_LINE1_LENGTH = 500;
    public static final int MAX_ADDRESS_LINE2_LENGTH = 500;
    public static final int MAX_FLAT_LENGTH = 10;
    /**
     * The UAE variants allow longer values: 100 characters for a flat instead of 10, and 500 for a
     * house instead of 10.
     */
    public static final int MAX_FLAT_UAE_LENGTH = 100;
    public static final int MAX_HOUSE_LENGTH = 10;
    public static final int MAX_HOUSE_UAE_LENGTH = 500;
    public static final int MAX_BUILDING_LENGTH = 10;
    public static final int MAX_ENTRANCE_LENGTH = 10;
    public static final int MAX_FLOOR_LENGTH = 10;
    public static final int MAX_DOORPHONE_LENGTH = 10;
    public static final int MAX_ADDRESS_ADDITIONAL_INFO_LENGTH = 500;
    public static final int MAX_REGION_NAME_LENGTH = 255;
    public static final int MAX_STREET_NAME_LENGTH = 255;

    /**
     * Fixed placeholder texts for an absent street name and an absent house number.
     */
    public static final String EMPTY_STREET_NAME = "----------";
    public static final String EMPTY_HOUSE_NUMBER = "-";

    public static final int MAX_ADDRESS_HINT_TITLE_LENGTH = 2000;
    public static final int MAX_ADDRESS_HINT_SUBTITLE_LENGTH = 2000;
}
