/*
 * Shows the current game's title, status and stage list, and refreshes them whenever a local
 * "localMessage" broadcast carries "updateStages", "updateGame" or "location". The receiver is
 * registered when the view is built and removed in onDestroy. Update reads AppData's current game
 * on every call instead of keeping a copy. The host activity must implement
 * OnFragmentInteractionListener; it is taken in onAttach and handed to the stage adapter, so row
 * taps reach the host.
 */
package eu.fenririo.blackbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;

/**
 * The game screen: the game's title and state and the list of its stages. Taps on a stage reach
 * the host as http://showStage/N and http://showStageLong/N.
 */
public class GameMainFragment extends Fragment {

    private OnFragmentInteractionListener mListener;
    TextView title, status;
    StageListViewAdapter adapter;

    /**
     * Listens on the app's local broadcasts; other messages, and intents without a "message"
     * extra, are ignored.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("message");
            if (msg == null) return;
            if (msg.equals("updateStages") || msg.equals("updateGame") || msg.equals("location"))
                Update();
        }
    };

    public GameMainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_game_main, container, false);
        title = view.findViewById(R.id.title);
        status = view.findViewById(R.id.status);
        RecyclerView stages = view.findViewById(R.id.stages);
        stages.setLayoutManager(new LinearLayoutManager(getContext()));
        // mListener is already set here, since onAttach runs before onCreateView.
        adapter = new StageListViewAdapter(mListener);
        stages.setAdapter(adapter);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("localMessage"));
        // Fills the views at once instead of waiting for the first broadcast.
        Update();
        return view;
    }

    /**
     * Does nothing without a current game, so the views keep their layout text;
     * notifyDataSetChanged makes the adapter rebind every row.
     */
    void Update() {
        DataClasses.GameData game = AppData.get().currentGame;
        if (game == null) return;
        title.setText(game.title);
        status.setText(game.GetStatusString());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            // A host without the listener interface fails as soon as it attaches this screen, not
            // at the first tap.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
