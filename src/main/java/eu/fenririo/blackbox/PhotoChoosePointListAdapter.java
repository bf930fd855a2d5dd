/*
 * Builds the data for an expandable list from which the player picks a game point, grouped by
 * stage. buildData fills two linked structures, an ordered list of group headers and a map from
 * each header to its child points, and every getter reads only these. The first header is always
 * null and stands for a "nearest points" group, keyed by null in the map. notifyDataSetChanged is
 * overridden to call buildData first, so every refresh recomputes the groups from the current game
 * and the last known location.
 */
package eu.fenririo.blackbox;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PhotoChoosePointListAdapter extends BaseExpandableListAdapter {
    private Context _context;
    /**
     * Ordered group headers: index 0 is null for the nearest-points group, then one entry per
     * qualifying stage.
     */
    private List<DataClasses.StageOZData> _listDataHeader; // header titles

    // child data in format of header title, child title
    private HashMap<DataClasses.StageOZData, Vector<DataClasses.IDOZLocation>> _listDataChild;

    /**
     * Builds the data at once, so the adapter can be used as soon as it is set on a list view.
     */
    public PhotoChoosePointListAdapter(Context context) {
        this._context = context;
        buildData();
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilds headers and children before the list re-queries counts; calling super alone
        // would redraw the old groups.
        buildData();
        super.notifyDataSetChanged();
    }

    /**
     * Starts from fresh collections on each call, so nothing from an earlier build survives. When
     * there is no current game, only the null header exists, and having no map entry it reports
     * zero children.
     */
    private void buildData() {
        _listDataHeader = new ArrayList<>();
        _listDataChild = new HashMap<>();
        _listDataHeader.add(null);
        final DataClasses.GameData gd = AppData.get().currentGame;
        if (gd != null) {
            Vector<DataClasses.IDOZLocation> nearestPoints = new Vector<>();
            for (int x = 0; x < gd.Stages.size(); x++) {
                try {
                    // The cast and everything after it run inside the try, so a stage that throws,
                    // for instance one that is not a StageOZData, is skipped silently and gets no
                    // group.
                    DataClasses.StageOZData a = (DataClasses.StageOZData) gd.Stages.get(x);
                    // Only stages whose state is 1 and whose type is 1 get a group and contribute
                    // candidates.
                    if (a.state != 1)
                        continue;
                    if (a.type != 1)
                        continue;
                    for (int i = 0; i < a.Points.size(); i++) {
                        DataClasses.IDOZLocation l = a.Points.get(i);
                        // A point with lat 0 is treated as having no position, so it cannot be
                        // ranked by distance and stays out of the nearest candidates.
                        if (l.lat == 0)
                            continue;
                        if (l.DependenciesOk(a)) {
                            nearestPoints.add(l);
                        }
                    }
                    // The stage's own group lists every point that passes its dependency check,
                    // including points without a position.
                    Vector<DataClasses.IDOZLocation> newPoints = new Vector<>();
                    for (int i = 0; i < a.Points.size(); i++) {
                        DataClasses.IDOZLocation l = a.Points.get(i);
                        if (l.DependenciesOk(a)) {
                            newPoints.add(l);
                        }
                    }
                    _listDataHeader.add(a);
                    _listDataChild.put(a, newPoints);
                } catch (Exception ee) {
                }
            }
            // Orders candidates by distance to the last known location, nearest first; with no fix
            // yet it falls back to alphabetical order by title. The location is read again on
            // every comparison.
            Collections.sort(nearestPoints, new Comparator<DataClasses.IDOZLocation>() {
                @Override
                public int compare(DataClasses.IDOZLocation o1, DataClasses.IDOZLocation o2) {
                    Location l = AppData.get().lastLocation;
                    if (l == null)
                        return o1.title.compareTo(o2.title);
                    return Double.valueOf(o1.DistanceTo(l)).compareTo(o2.DistanceTo(l));
                }
            });
            // Keeps the first five after sorting; for example, twelve candidates shrink to indices
            // 0 to 4.
            while (nearestPoints.size() > 5)
                nearestPoints.remove(5);
            // append points that can still be photographed multiple times
            for (int x = 0; x < gd.Stages.size(); x++) {
                try {
                    DataClasses.StageOZData a = (DataClasses.StageOZData) gd.Stages.get(x);
                    if (a.state != 1)
                        continue;
                    if (a.type != 1)
                        continue;
                    for (int i = 0; i < a.Points.size(); i++) {
                        DataClasses.IDOZLocation l = a.Points.get(i);
                        // Only points flagged multiple and still in state 0 are appended after the
                        // five nearest, with no distance or position filter, so a point already
                        // among the five can appear a second time.
                        if (!l.multiple)
                            continue;
                        if (l.State != 0)
                            continue;
                        if (l.DependenciesOk(a)) {
                            nearestPoints.add(l);
                        }
                    }
                } catch (Exception e) {
                }
            }
            // HashMap accepts null as a key, which is how header 0 finds this list.
            _listDataChild.put(null, nearestPoints);
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Looks up the group's header, then indexes into its vector; a null header resolves to the
        // nearest-points list.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, in line with hasStableIds returning false, since every refresh
        // rebuilds the data.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final DataClasses.IDOZLocation childText = (DataClasses.IDOZLocation) getChild(groupPosition,
                childPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_photo_choose_point_item, null);
        }

        TextView txtListChild = convertView.findViewById(R.id.lblListItem);
        TextView txtListChild2 = convertView.findViewById(R.id.lblListItem2);
        TextView txtListChild3 = convertView.findViewById(R.id.distance);
        ImageView img = convertView.findViewById(R.id.icon);
        View state = convertView.findViewById(R.id.state);
        // Colours the state strip for states 0 to 4; any other value leaves whatever colour a
        // recycled view already had.
        switch (childText.State) {
            case 0:
                state.setBackgroundColor(ContextCompat.getColor(_context, R.color.oz_state_0));
                break;
            case 1:
                state.setBackgroundColor(ContextCompat.getColor(_context, R.color.oz_state_1));
                break;
            case 2:
                state.setBackgroundColor(ContextCompat.getColor(_context, R.color.oz_state_2));
                break;
            case 3:
                state.setBackgroundColor(ContextCompat.getColor(_context, R.color.oz_state_3));
                break;
            case 4:
                state.setBackgroundColor(ContextCompat.getColor(_context, R.color.oz_state_4));
                break;
        }
        // A double-take point that already has a photo and is still in state 0 shows the half
        // camera, a repeatable point in state 0 shows the camera, and every other point shows the
        // location marker.
        if (childText.DoubleTake && !childText.photoPath.isEmpty() && childText.State==0)
            img.setImageResource(R.drawable.ic_menu_camera_half);
        else if (childText.multiple && childText.State==0)
            img.setImageResource(android.R.drawable.ic_menu_camera);
        else
            img.setImageResource(android.R.drawable.ic_menu_mylocation);

        txtListChild.setText(childText.GetTitle());
        txtListChild2.setText(childText.reason);
        // The third label shows the point value when it is nonzero, e.g. 15 becomes "15p";
        // otherwise it shows the distance from the last location, or stays blank for a point with
        // lat 0.
        if (childText.value != 0) {
            txtListChild3.setText(childText.value + "p");
        } else {
            if (childText.lat == 0) {
                txtListChild3.setText("");
            } else {
                txtListChild3.setText(Utils.GetDistanceString(childText
                        .DistanceTo(AppData.get().lastLocation)));
            }
        }
        // Stores the point on the row so a click handler can read it back from the view.
        convertView.setTag(childText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        Vector<DataClasses.IDOZLocation> arr = this._listDataChild
                .get(this._listDataHeader.get(groupPosition));
        // A header with no map entry, such as the null header when there is no current game, has
        // no children.
        if (arr == null) {
            return 0;
        }
        return arr.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        DataClasses.StageOZData headerTitle = (DataClasses.StageOZData) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.fragment_photo_choose_point_group, null);
        }

        TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
        lblListHeader.setTypeface(null, Typeface.BOLD);
        // The null header shows the localized nearest-points string; stage headers show their own
        // title.
        lblListHeader.setText(headerTitle == null ? this._context.getText(R.string.nearest_points) : headerTitle.GetTitle());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
