/*
 * Simple holder for a terminal's id, label and DN strings. Each field starts as an empty string
 * rather than null, and the setters store whatever they are given, including null.
 */
package si.evberen.sip.client.data;

public class Terminal {

    private String terminalId = "";
    private String terminalLabel = "";
    private String terminalDn = "";

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getTerminalLabel() {
        return terminalLabel;
    }

    public void setTerminalLabel(String terminalLabel) {
        this.terminalLabel = terminalLabel;
    }

    public String getTerminalDn() {
        return terminalDn;
    }

    public void setTerminalDn(String terminalDn) {
        this.terminalDn = terminalDn;
    }
}
