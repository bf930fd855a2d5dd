/*
 * Joins a game: the code and name fields go to register.php, and the reply goes to Utils.Login
 * with the host listener unless it asks for a newer app version. Public games are fetched from
 * games.php into AppData.PublicGameList, and this screen lists each one as "title (registration
 * type)". Tapping a row stores that game as AppData.selectedPublicGame and asks the host to show
 * its info. When the host reopens this screen with AppData.game_id_to_join set, that id goes into
 * the next join request and is then cleared together with auto_join.
 */
package eu.fenririo.blackbox;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.Utils;
import eu.fenririo.blackbox.utils.WebApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen: a game code and the player's name join a game through register.php, and the
 * public games are listed below. A public game chosen from its info screen is joined here
 * (AppData.game_id_to_join); an open one (AppData.auto_join) at once, without a code.
 */
public class LoginFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private OnFragmentInteractionListener mListener;
    EditText code, name;
    ArrayAdapter<String> games;

    public LoginFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        code = view.findViewById(R.id.code);
        name = view.findViewById(R.id.name);
        // The name last used to join is prefilled; Join saves it back.
        name.setText(AppData.get().defaultName);
        view.findViewById(R.id.join).setOnClickListener(this);
        games = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.public_games);
        list.setAdapter(games);
        list.setOnItemClickListener(this);
        // Shows the list already held in AppData first, so games loaded earlier appear before the
        // request returns.
        ShowPublicGames();
        LoadPublicGames();
        // Both must be set: the id goes into the join request and the selected game's title
        // replaces the code hint. With auto_join the request is sent during view creation, with
        // whatever the code field holds.
        if (AppData.get().game_id_to_join != 0 && AppData.get().selectedPublicGame != null) {
            code.setHint(AppData.get().selectedPublicGame.title);
            if (AppData.get().auto_join) Join();
        }
        return view;
    }

    void LoadPublicGames() {
        WebApiClient.get("games.php", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The held list is cleared before parsing; a missing field throws and ends the
                // loop, so only the games parsed up to that point are kept, and the list is still
                // redrawn below.
                try {
                    JSONArray list = response.getJSONArray("games");
                    AppData.get().PublicGameList.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject o = list.getJSONObject(i);
                        DataClasses.GameListItemClass g = new DataClasses.GameListItemClass();
                        g.id = o.getInt("id");
                        g.pic = o.getInt("pic");
                        g.title = o.getString("title");
                        g.description = o.getString("description");
                        g.starts = o.getString("starts");
                        g.ends = o.getString("ends");
                        g.url = o.getString("url");
                        g.r_opens = o.getString("r_opens");
                        g.r_closes = o.getString("r_closes");
                        g.registration_type = o.getInt("registration_type");
                        AppData.get().PublicGameList.add(g);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ShowPublicGames();
            }
        });
    }

    void ShowPublicGames() {
        // Rows are added in PublicGameList order, so a row's position is the index onItemClick
        // reads.
        games.clear();
        for (DataClasses.GameListItemClass g : AppData.get().PublicGameList)
            games.add(g.title + " (" + DataClasses.GameListItemClass.RegTypeToString(g.registration_type) + ")");
    }

    /**
     * The name is saved as the default name. A server error is told by Utils.Login.
     */
    void Join() {
        AppData.get().defaultName = name.getText().toString();
        AppData.get().SavePrefs();
        RequestParams rp = new RequestParams();
        rp.put("code", code.getText().toString());
        rp.put("name", AppData.get().defaultName);
        // The game id is sent only for a join that started from a public game.
        if (AppData.get().game_id_to_join != 0) rp.put("game", AppData.get().game_id_to_join);
        // Cleared before the reply arrives, so any later join, even after a failed one, goes
        // without the game id and is never automatic.
        AppData.get().game_id_to_join = 0;
        AppData.get().auto_join = false;
        WebApiClient.get("register.php", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A version notice ends the handling here, so Utils.Login does not run.
                if (MainActivity.HandleNewVersion(response)) return;
                Utils.Login(response, getActivity(), mListener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                // Every failed request, whatever its status, shows the same connection error
                // toast.
                Utils.ShowToast(AppData.get().ctx.getString(R.string.connection_error));
            }
        });
    }

    @Override
    public void onClick(View v) {
        Join();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen game is kept in AppData for the info screen; the host reacts to the event
        // URI.
        AppData.get().selectedPublicGame = AppData.get().PublicGameList.get(position);
        if (mListener != null) mListener.onFragmentInteraction(Uri.parse("http://event/showPublicGame"));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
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
