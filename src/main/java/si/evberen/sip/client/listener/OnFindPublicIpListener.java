/*
 * Callback interface whose single method receives a public IP string.
 */
package si.evberen.sip.client.listener;

public interface OnFindPublicIpListener {
    void found(String publicIp);
}
