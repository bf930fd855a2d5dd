/*
 * Shows the photo list as a grid or a single column and manages a multi-selection mode for
 * sharing. The fragment is itself the adapter's listener: outside selection mode a tap is relayed
 * to the host activity, while a long press enters selection mode, checks the pressed photo and
 * reveals a toolbar. In selection mode a tap toggles an item, and the selection is kept both as
 * Checked flags on the items and in SelectedItems. The share button sends all selected files in
 * one intent, and both share and cancel clear the checkmarks and hide the toolbar.
 */
package eu.fenririo.blackbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.fenririo.blackbox.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the
 * {@link PhotoListAdapter.OnListFragmentInteractionListener} interface.
 */
public class PhotoListFragment extends Fragment implements View.OnClickListener, PhotoListAdapter.OnListFragmentInteractionListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Two columns unless the arguments say otherwise; a value of one or less gives a linear list.
     */
    private int mColumnCount = 2;
    private PhotoListAdapter.OnListFragmentInteractionListener mListener;
    RecyclerView recyclerView;
    View toolbar;
    PhotoListAdapter adapter;
    boolean isInSelectMode=false;
    /**
     * Holds the items whose Checked flag is set; it is cleared on the next long press, not on
     * leaving selection mode.
     */
    Vector<PhotoListAdapter.PhotoItem> SelectedItems=new Vector<>();
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PhotoListFragment() {
    }

    @SuppressWarnings("unused")
    public static PhotoListFragment newInstance(int columnCount) {
        PhotoListFragment fragment = new PhotoListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photoitem_list, container, false);
        toolbar=view.findViewById(R.id.toolbar);
        // The selection toolbar starts hidden and appears only after a long press.
        toolbar.setVisibility(View.GONE);
        view.findViewById(R.id.cancelButton).setOnClickListener(this);
        view.findViewById(R.id.shareButton).setOnClickListener(this);

        // Set the adapter
        if (view.findViewById(R.id.pictureList) instanceof RecyclerView) {
            // The list is wired only when the view with that id is a RecyclerView; otherwise
            // recyclerView and adapter stay null, which onResume and onHiddenChanged check for.
            Context context = view.findViewById(R.id.pictureList).getContext();
            recyclerView = (RecyclerView) view.findViewById(R.id.pictureList);
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            // Passes this fragment, not the host, as listener, so it can intercept taps for
            // selection.
            adapter= new PhotoListAdapter(getContext(), this);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; attaching to any other context throws.
        if (context instanceof PhotoListAdapter.OnListFragmentInteractionListener) {
            mListener = (PhotoListAdapter.OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Only redraws the existing items; the directory is reread in onHiddenChanged when the
        // fragment becomes visible again.
        if (recyclerView!=null)
         recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden){
        super.onHiddenChanged(hidden);
        if (!hidden && adapter!=null){
            adapter.UpdateItems();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListFragmentInteraction(PhotoListAdapter.PhotoItem item) {
        // Relays to the host, which must still be attached, since mListener is null after
        // onDetach.
        if (!isInSelectMode)
            mListener.onListFragmentInteraction(item);
        else {
            // Toggling keeps SelectedItems in step with the flag: checking adds the item and
            // unchecking removes it.
            item.Checked=!item.Checked;
            if (item.Checked)
                SelectedItems.add(item);
            else
                SelectedItems.remove(item);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListFragmentInteractionLong(PhotoListAdapter.PhotoItem item) {
        // Long presses during selection are ignored; otherwise old checkmarks and the old
        // selection are cleared, so the pressed photo is the only one selected.
        if (!isInSelectMode) {
            isInSelectMode = true;
            adapter.resetCheckmarks();
            SelectedItems.clear();
            SelectedItems.add(item);
            item.Checked = true;
            adapter.notifyDataSetChanged();
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
            switch (view.getId()){
                // Cancel only breaks, falling through to the shared code below that leaves
                // selection mode.
                case R.id.cancelButton:
                    break;
                case R.id.shareButton:
                    // With nothing selected nothing is sent, but selection mode is still left.
                    if (SelectedItems.size()>0) {
                        Intent sharingIntent = new Intent();
                        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files.");
                        sharingIntent.setType("image/jpeg");

                        ArrayList<Uri> files = new ArrayList<Uri>();

                        for (PhotoListAdapter.PhotoItem path : SelectedItems) {
                            Uri uri = Utils.UriFromFile(new File(path.fileName));
                            files.add(uri);
                        }

                        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                        // Lets the receiving app read the URIs built by Utils.UriFromFile.
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(sharingIntent);
                    }
                    break;
                default:
                    // Clicks from any other view return here without leaving selection mode.
                    return;
            }
            // leave selection mode
            adapter.resetCheckmarks();
            toolbar.setVisibility(View.GONE);
            isInSelectMode = false;
            adapter.notifyDataSetChanged();
    }
}
