/*
 * Shows the details of the public game held in AppData.get().selectedPublicGame: title,
 * description, link, registration type, running time and picture. The join button appears only
 * when the current time falls inside the registration window; otherwise the window itself is shown
 * instead. A tap on join is reported to the host activity as a URI through
 * OnFragmentInteractionListener, and a tap on the link opens it in a browser. The host must
 * implement that listener, or attaching throws.
 */
package eu.fenririo.blackbox;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.Utils;

import java.text.ParseException;
import java.util.Date;

/**
 * {@link PublicGameInfo.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PublicGameInfo#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PublicGameInfo extends Fragment implements View.OnClickListener{
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    public PublicGameInfo() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PublicGameInfo.
     */
    public static PublicGameInfo newInstance(String param1, String param2) {
        PublicGameInfo fragment = new PublicGameInfo();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Start, end and registration times are shown with their last three characters cut off, so
        // each of those strings needs at least three characters.
        View view = inflater.inflate(R.layout.fragment_public_game_info, container, false);
        // Without a selected game the bare layout is returned, and no click handlers are attached.
        if (AppData.get().selectedPublicGame==null)
            return view;
        ((TextView)view.findViewById(R.id.title)).setText(AppData.get().selectedPublicGame.title);
        ((TextView)view.findViewById(R.id.description)).setText(AppData.get().selectedPublicGame.description);
        ((TextView)view.findViewById(R.id.url)).setText(AppData.get().selectedPublicGame.url);
        ((TextView)view.findViewById(R.id.regtype)).setText(
                AppData.get().ctx.getString(R.string.registration) + ": "+
                        DataClasses.GameListItemClass.RegTypeToString(
                        AppData.get().selectedPublicGame.registration_type));
        ((TextView)view.findViewById(R.id.timeframe)).setText(
                AppData.get().selectedPublicGame.starts.substring(0,AppData.get().selectedPublicGame.starts.length()-3) +" - " +
                        AppData.get().selectedPublicGame.ends.substring(0,AppData.get().selectedPublicGame.ends.length()-3));
        ImageView iv=(ImageView)view.findViewById(R.id.pic);
        // A pic id of 0 skips loading; any other id is turned into a 64x64 image URL and loaded by
        // Picasso.
        if (AppData.get().selectedPublicGame.pic!=0){
            Picasso.get().load(DataClasses.GameListItemClass.UrlFromImage(AppData.get().selectedPublicGame.pic,64,64)).into(iv);
        }
        view.findViewById(R.id.url).setOnClickListener(this);
        // Stays false when either date fails to parse, so an unreadable window hides the join
        // button.
        boolean registerPossible=false;
        try {
            Date date_opens = AppData.dateFormat().parse(AppData.get().selectedPublicGame.r_opens);
            Date date_closes = AppData.dateFormat().parse(AppData.get().selectedPublicGame.r_closes);
            // Date.compareTo yields -1, 0 or 1. Inside the window both factors are -1 and the
            // product is 1; before opening it is 1 times -1, and after closing -1 times 1, both
            // negative. Touching either end gives 0, so both ends count as open.
            Date now = new Date();
            // now lies within the registration window
            if (date_opens.compareTo(now) * now.compareTo(date_closes) >= 0) {
                registerPossible=true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // When registration is open, the join button is wired and the window text is hidden;
        // otherwise the button is hidden and the text shows the window.
        if (registerPossible) {
            view.findViewById(R.id.join).setOnClickListener(this);
            view.findViewById(R.id.regframe).setVisibility(View.GONE);
        }
        else{
            view.findViewById(R.id.join).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.regframe)).setText(
                    AppData.get().ctx.getString(R.string.register)+": "+
                            AppData.get().selectedPublicGame.r_opens.substring(0,AppData.get().selectedPublicGame.r_opens.length()-3)+" - "+
                            AppData.get().selectedPublicGame.r_closes.substring(0,AppData.get().selectedPublicGame.r_closes.length()-3));

        }
        return view;
    }

    /**
     * Forwards a URI to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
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

    @Override
    public void onClick(View view) {
        // Clicks that arrive after the selected game was cleared are ignored.
        if (AppData.get().selectedPublicGame==null)
            return;
        switch (view.getId()) {
            case R.id.join:
                if (AppData.get().selectedPublicGame.registration_type == 2) {
                    mListener.onFragmentInteraction(Uri.parse("http://event/showJoinWindow"));
                } else {
                    mListener.onFragmentInteraction(Uri.parse("http://event/showJoinWindow"));
                }
                break;
            case R.id.url:
                // An empty link does nothing; otherwise Utils.openWebURL opens it from the hosting
                // activity.
                if (!AppData.get().selectedPublicGame.url.isEmpty()) {
                    Utils.openWebURL(getActivity(), AppData.get().selectedPublicGame.url);
                }
                break;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
