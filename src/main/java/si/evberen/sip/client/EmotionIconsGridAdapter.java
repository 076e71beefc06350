/*
 * Feeds a grid of emoticon images built from Chat.emotionIcons, a map from text code to drawable
 * resource id. Several codes may share one image, so the list keeps the first code met for each
 * resource, and grid positions index that list. Each cell decodes its bitmap from the resource and
 * reports taps to the listener with its position, which the caller maps back to a code through
 * getIcons.
 */
package si.evberen.sip.client;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Map;

import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.listener.OnGridViewClickListener;
import si.evberen.sip.client.util.Chat;

public class EmotionIconsGridAdapter extends BaseAdapter {
    private ArrayList<String> icons;
    private OnGridViewClickListener listener;

    public EmotionIconsGridAdapter(OnGridViewClickListener listener) {
        icons = new ArrayList<String>();
        this.listener = listener;
        insertEmotionIcons();
    }

    // Keeps one text code per distinct icon resource
    private void insertEmotionIcons() {
        // For example, two codes mapped to the same resource yield one cell, holding whichever
        // code the map's iteration reaches first.
        ArrayList<Integer> uniqIcons = new ArrayList<Integer>();
        for (Map.Entry<String, Integer> entry : Chat.emotionIcons.entrySet()) {
            if (!uniqIcons.contains(entry.getValue())) {
                uniqIcons.add(entry.getValue());
                icons.add(entry.getKey());
            }
        }
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public String getItem(int position) {
        return icons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View v, ViewGroup parent) {

        // A recycled cell is reused as it is; only a missing cell is inflated.
        if (v == null) {
            v = LayoutInflater
                    .from(MainActivity.getActivity().getApplicationContext())
                    .inflate(R.layout.emotion_icons_item, null);
        }

        ImageView imageView = (ImageView) v.findViewById(R.id.emotion_icon);
        // The bitmap is decoded from resources again on every bind, recycled cells included.
        imageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.getActivity().getResources(), Chat.emotionIcons.get(icons.get(position))));
        // The listener is replaced on each bind, so a recycled cell reports its current position
        // and not an old one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.click(position);
            }
        });
        return v;

    }

    public ArrayList<String> getIcons() {
        return icons;
    }

}
