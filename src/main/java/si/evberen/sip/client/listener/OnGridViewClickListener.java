/*
 * Callback interface whose single method receives a clicked grid position.
 */
package si.evberen.sip.client.listener;

public interface OnGridViewClickListener {
    public void click(int position);
}
