package resto.devices;

import resto.db.Guid;

/** Learns that a terminal's settings changed. */
public interface TerminalSettingsListener {
    void onChangeSettings(Guid terminalId);
}
