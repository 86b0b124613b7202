/*
 * Defines each protocol command and status value as a 16-bit code built from a family byte and a
 * command byte, and converts between codes, constants and the two bytes of a message header. The
 * constructor packs the pair into code. getHigh and getLow split it back apart, and fromCode maps
 * a received code to a constant by a linear scan over values(). The status constants all sit in
 * family 0x00 and reuse low bytes, so several constants share one code and fromCode can only
 * return the first one declared.
 */
package tordator.poc_lokly_appli_mobile;

/**
 * Codes de commande du protocole : l'octet haut donne la famille de commandes,
 * l'octet bas la commande dans cette famille.
 */
public enum CommandCode {

    GET_WAKE_STATUS(0x01,0x01),
    PROVIDE_WAKE_STATUS(0x01,0x02),
    PROVIDE_STATUS(0x01,0x03),
    SHUTDOWN(0x01,0x04),
    ACK_SHUTDOWN(0x01,0x05),
    GET_BATTERY_LEVEL(0x01,0x06),
    PROVIDE_BATTERY_LEVEL(0x01,0x07),

    SET_DATETIME(0x02,0x01),
    GET_DATETIME(0x02,0x02),
    PROVIDE_DATETIME(0x02,0x03),


    GET_UID_D(0x03,0x01),
    PROVIDE_UID_D(0x03,0x02),
    GET_UID_H(0x03,0x03),
    PROVIDE_UID_H(0x03,0x04  ),

    GET_AUTH_TOKEN_D(0x03, 0x05),
    PROVIDE_RESPONSE_TOKEN_D(0x03, 0x6),
    GET_AUTH_TOKEN_H(0x03, 0x07),
    PROVIDE_RESPONSE_TOKEN_H(0x03, 0x8),

    GET_NEW_SESSION_KEYS_D(0x03,0x9),
    GET_NEW_SESSION_KEYS_H(0x03,0x0A),
    PROVIDE_NEW_SESSION_KEYS_BOOT_D(0x03,0x0B),
    PROVIDE_NEW_SESSION_KEYS_BOOT_H(0x03,0x0C),
    PROVIDE_NEW_SESSION_KEYS_APP_D(0x03,0x0D),
    PROVIDE_NEW_SESSION_KEYS_APP_H(0x03,0x0E),

    SET_BOOTLOADER_MODE_H(0x04,0x01),
    GET_BOOTLOADER_MODE_H(0x04, 0x02),
    PROVIDE_BOOTLOADER_MODE_H(0x04, 0x03),

    SET_BOOTLOADER_MODE_D(0x04, 0x04),
    GET_BOOTLOADER_MODE_D(0x04, 0x05),
    PROVIDE_BOOTLOADER_MODE_D(0x04, 0x06),

    PUSH_FIRMWARE_H(0x04, 0x07),
    ACK_PUSH_FIRMWARE_H(0x04,0x08),
    ACK_SIGNATURE_FIRMWARE_H(0x04, 0x09),

    PUSH_FIRMWARE_D(0x04, 0x0A),
    ACK_PUSH_FIRMWARE_D(0x04, 0x0B),
    ACK_SIGNATURE_FIRMWARE_D(0x04, 0x0C),

    GET_FIRMWARE_VERSION_H(0x04,0x0D),
    PROVIDE_FIRMWARE_VERSION_H(0x04,0x0E),
    GET_FIRMWARE_VERSION_D(0x04,0x0F),
    PROVIDE_FIRMWARE_VERSION_D(0x04,0x10),

    GET_BOOTLOADER_VERSION_H(0x04,0x11),
    PROVIDE_BOOTLOADER_VERSION_H(0x04,0x12),
    GET_BOOTLOADER_VERSION_D(0x04,0x13),
    PROVIDE_BOOTLOADER_VERSION_D(0x04,0x14),

    OPEN_CONTAINER(0x05,0x01),
    CLOSE_CONTAINER(0x05,0x02),
    GET_CONTAINER_INFORMATION(0x05,0x03),
    PROVIDE_CONTAINER_INFORMATION(0x05,0x04),
    GET_TOTAL_USER_SPACE(0x05,0x05),
    PROVIDE_TOTAL_USER_SPACE(0x05,0x06),
    GET_MAX_CONTAINER(0x05,0x07),
    PROVIDE_MAX_CONTAINER(0x05,0x08),
    ADD_NEW_CONTAINER(0x05,0x09),
    NEW_CONTAINER_ADDED(0x05,0x0A),
    ERASE_CONTAINER_CONTENT(0x05,0x0B),
    CONTAINER_CONTENT_ERASED(0x05,0x0C),
    RENEW_CONTAINER_KEY(0x05,0x0D),
    CONTAINER_KEY_RENEWED(0x05,0x0E),
    RENAME_CONTAINER(0x05,0x0F),
    CONTAINER_RENAMED(0x05,0x10),
    SHOW_CONTAINER(0x05,0x11),
    HIDE_CONTAINER(0x05,0x12),
    CONTAINER_INTEGRITY_ISSUE(0x05,0x13),
    COMMAND_RECEIVED(0x05,0x14),

    COPY_FILE_DIRECTORY(0x06, 0x01),
    PROVIDE_COPY_PROGESSION(0x06, 0x02),
    PROVIDE_STATUS_COPY(0x06, 0x03),
    GET_STORAGE_CONTENT(0x06, 0x04),
    PROVIDE_STORAGE_CONTENT_FOLDER(0x06, 0x05),
    PROVIDE_STORAGE_CONTENT_FILE(0x06, 0x06),
    STORAGE_CONTENT_END(0x06, 0x07),
    DELETE_FILE_DIRECTORY(0x06, 0x08),
    PROVIDE_DELETE_STATUS(0x06, 0x09),
    PROVIDE_CONTAINER_PROGRESSION(0x6, 0x0A),

    EXTERNAL_STORAGE_IS_AVAILABLE(0x07, 0x01),
    EXTERNAL_STORAGE_DETECTED(0x07, 0x2),
    EXTERNAL_STORAGE_NOT_PRESENT(0x07, 0x3),

    PROVIDE_TIMER_VALUE(0x08, 0x01),
    GET_TIMER_VALUE(0x08, 0x2),
    TIMER_VALUE_PROVIDED(0x08, 0x3),

    /**
     * Codes repeat across the status groups below: 0x0000 is shared by STATUS_WRITE_NOK,
     * STATUS_SIGNATURE_NOK, BOOT_MODE_ERROR, STATUS_OK and STATUS_CONTAINER_ERROR, and fromCode(0)
     * returns STATUS_WRITE_NOK because it is declared first.
     */
    STATUS_WRITE_NOK(0x00, 0x00),
    STATUS_WRITE_OK(0x00, 0x01),
    STATUS_SIGNATURE_FAILED(0x00, 0x02),


    STATUS_SIGNATURE_NOK(0x00, 0x00),
    STATUS_SIGNATURE_OK(0x00, 0x01),

    BOOT_MODE_ERROR(0x00, 0x00),
    BOOTLOADER_MODE(0x00, 0x01),
    APPLICATION_MODE(0x00,0x02),

    STATUS_OK(0x00, 0x00),
    STATUS_ERROR(0x00, 0x01),

    STATUS_CONTAINER_ERROR(0x00, 0x00),
    STATUS_CONTAINER_MOUNTED(0x00, 0x01),
    STATUS_CONTAINER_DISMOUNTED(0x00, 0x02),
    STATUS_CONTAINER_NOT_INITIALIZED(0x00, 0x03),;

    /**
     * Holds high * 256 + low; for example, SHUTDOWN (0x01, 0x04) gives 0x0104 = 260.
     */
    public int code;

    CommandCode(int high, int low) {
        // The OR keeps the two bytes apart only while low stays below 0x100, which holds for every
        // constant here; GET_BATTERY_LEVEL gives (0x01 << 8) | 0x06 = 0x0106.
        this.code = (high << 8) | low;
    }

    /**
     * Find the command matching a code
     * @param code the 16-bit command code
     * @return the first command with this code
     */
    public static CommandCode fromCode(int code) {
        for (CommandCode command : values()) {
            if (command.code == code) {
                return command;
            }
        }
        // An unrecognized code from a received header propagates as IllegalArgumentException
        // unless the caller catches it, rather than coming back as null.
        throw new IllegalArgumentException("Invalid command id: " + code);
    }

    /**
     * Get the high byte of the code
     * @return high byte
     */
    public final byte getHigh() {
        // Masks and then shifts, so 0x0106 yields 0x01; every high byte here is at most 0x08, so
        // the byte stays positive.
        return (byte) ((code & 0xff00) >> 8);
    }

    /**
     * Get the low byte of the code
     * @return low byte
     */
    public final byte getLow() {
        // Keeps the last eight bits, e.g. 0x06 from 0x0106; every low byte here is at most 0x14.
        return (byte) (code & 0xff);
    }

    @Override
    public final String toString() {
        // Prints the decimal code rather than the constant name, so PROVIDE_DATETIME (0x0203)
        // shows as 515.
        return String.valueOf(code);
    }

    /**
     * One array filled once at class load, whereas each values() call, such as the one in
     * fromCode, returns a fresh copy.
     */
    static final public CommandCode[] allCommands = CommandCode.values();
}
