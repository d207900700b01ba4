/*
 * Help screen whose entries come from an XML asset chosen by the device language, falling back to
 * help.xml when there is no language-specific file. readHelp reads the whole asset into a string
 * and uses XmlParser to turn its "list" entries into maps. onCreateView hands those maps to
 * HelpListAdapter. Tapping an item asks the adapter to toggle that position. If reading fails or
 * the list is empty, the list view gets no adapter and stays empty.
 */
package air.SmartLog.android.more;

import air.SmartLog.android.BaseContainerFragment;
import air.SmartLog.android.R;
import air.SmartLog.android.adapter.HelpListAdapter;
import air.SmartLog.android.util.XmlParser;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

public class HelpFragment extends BaseContainerFragment implements View.OnClickListener {
    private static final String DEFALUT_ASSET_HELP = "help.xml";
    
    private ListView mListHelp;
    private HelpListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ll = (LinearLayout) inflater.inflate(R.layout.fragment_more_help, container, false);
        // Consumes every touch on the root layout so it does not pass to views behind this
        // fragment.
        ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        initView(ll);

        // Runs after initView so mListHelp exists. A null or empty result leaves mAdapter null and
        // the list empty.
        ArrayList<Hashtable<String, String>> list = readHelp();
        if(list != null && list.size() > 0) {
            mAdapter = new HelpListAdapter(mActivity, R.layout.help_list_item, list);
            mListHelp.setAdapter(mAdapter);
        }

        return ll;
    }

    private void initView(LinearLayout ll) {
        ll.findViewById(R.id.btn_back).setOnClickListener(this);

        mListHelp = (ListView) ll.findViewById(R.id.list_help);
        mListHelp.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // mAdapter is null only when no adapter was set, and then the list has no items to
                // tap, so this line is only reached once the adapter exists.
                mAdapter.toggle(position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            backFragment();
            break;
        }
    }

    private ArrayList<Hashtable<String, String>> readHelp() {
        // The language code picks the file. For example, "ko" becomes "help-ko.xml".
        String help_xml = "help-" + Locale.getDefault().getLanguage() + ".xml";
        AssetManager am = mActivity.getAssets();
        try {
            InputStream is = null;
            // am.list("") lists only the asset root, so the language file must sit at the top
            // level to be found.
            if(Arrays.asList(am.list("")).contains(help_xml)) {
                is = am.open(help_xml);   // 언어코드에 따른 xml 항목이 있는 경우,
            } else {
                is = am.open(DEFALUT_ASSET_HELP);  // 없으면 default 값으로 처리
            }
            if(is == null) return null;

            // Sizes the buffer from available(), reads the stream into it once, and decodes the
            // bytes with the platform default charset.
            byte[] buf = new byte[is.available()];
            is.read(buf);
            String xml = new String(buf);

            XmlParser xmlparser = new XmlParser(xml);
            // Each element of "list" becomes one map, which HelpListAdapter shows as one item.
            ArrayList<Hashtable<String, String>> list = xmlparser.parseList("list");
            return list;
        } catch (IOException e) {
            return null;
        }
    }
}
