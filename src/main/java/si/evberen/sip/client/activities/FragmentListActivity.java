package si.evberen.sip.client.activities;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A FragmentActivity with the list calls of ListActivity. The content view must hold a ListView
 * with the id android.R.id.list.
 */
public class FragmentListActivity extends FragmentActivity {

    private ListView listView;

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onListItemClick((ListView) parent, v, position, id);
            }
        });
    }

    public void setListAdapter(ListAdapter adapter) {
        listView.setAdapter(adapter);
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
