/*
 * Callback interface whose single method receives a token-loading Response.
 */
package si.evberen.sip.client.listener;

import si.evberen.sip.client.data.Response;

public interface OnTokenLoaded {
    public void  onTokenLoadingFinished(Response response);
}
