/*
 * Lists the servers from APP_DATA by their vpn_server_en_title each time the view is created. A
 * tap sets ServersUtils.SELECTED_SERVER to the tapped server, notifies the static
 * ChangeServerListener and pops the back stack. The pop returns to the screen that opened this
 * list, because MainActivity.changeFragment puts non-root screens on the back stack. The listener
 * must be set through setChangeServerListener before any tap.
 */
package com.zenrotia.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenrotia.app.utils.AppConfigs;
import com.zenrotia.app.utils.ServersUtils;

import org.json.JSONArray;

import java.util.ArrayList;

/** Lists the app data's servers by title; a tap selects one and returns to the home screen. */
public class ServersFragment extends Fragment {

    public interface ChangeServerListener {
        void onServerChanged();
    }

    /**
     * Static, so it outlives any single fragment instance and survives recreation of this one.
     */
    private static ChangeServerListener changeServerListener;

    public static void setChangeServerListener(ChangeServerListener listener) {
        changeServerListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        JSONArray servers = AppConfigs.APP_DATA.optJSONArray("servers");
        ArrayList<String> titles = new ArrayList<>();
        // Titles are added in array order, so a list position is also the server's index in the
        // array; a missing title shows as "".
        for (int i = 0; i < servers.length(); i++) {
            titles.add(servers.optJSONObject(i).optString("vpn_server_en_title"));
        }
        ListView serversList = new ListView(requireContext());
        serversList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        serversList.setOnItemClickListener((parent, view, position, id) -> {
            // This is the same JSONObject instance that APP_DATA holds, which the == comparison in
            // ServersUtils.ChangeSelectedServer depends on to find the current position.
            ServersUtils.SELECTED_SERVER = servers.optJSONObject(position);
            changeServerListener.onServerChanged();
            // popBackStack runs asynchronously, so the return to the previous screen happens after
            // this click handler finishes.
            getParentFragmentManager().popBackStack();
        });
        return serversList;
    }
}
