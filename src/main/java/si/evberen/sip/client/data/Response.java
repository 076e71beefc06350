package si.evberen.sip.client.data;

/**
 * Result of an HTTP request: the status code (-1 when the request failed), the body and the
 * error message.
 */
public class Response {

    private int status;
    private String content;
    private String error;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setError(String error) {
        this.error = error;
    }
}
