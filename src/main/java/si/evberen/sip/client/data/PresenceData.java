package si.evberen.sip.client.data;

import java.util.Date;

import si.evberen.sip.client.util.RFC3339Date;

/**
 * One parsed presence NOTIFY. The timestamp arrives as RFC 3339 text and is kept as a Date, null
 * when it is missing or cannot be parsed.
 */
public class PresenceData {

    private String entity;
    private String basic;
    private Date timestamp;
    private String status;
    private String note;

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getBasic() {
        return basic;
    }

    public void setBasic(String basic) {
        this.basic = basic;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = RFC3339Date.parseRFC3339Date(timestamp);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    @Override
    public String toString() {
        return "PresenceData{entity=" + entity + ", basic=" + basic + ", timestamp=" + timestamp
                + ", status=" + status + ", note=" + note + "}";
    }
}
