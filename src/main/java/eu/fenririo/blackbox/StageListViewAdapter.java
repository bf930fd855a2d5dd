/*
 * Binds the stages of AppData's current game into RecyclerView rows, each with a title, status
 * text, a state icon and, for a running timed stage, a green time bar and a red overtime bar.
 * Stage data is read from the AppData singleton at bind time rather than held in the adapter, so
 * row contents only change when rows are rebound. Taps and long taps are reported to the
 * GameMainFragment listener as URIs that carry the row position.
 */
package eu.fenririo.blackbox;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;

import java.util.Date;

public class StageListViewAdapter extends RecyclerView.Adapter<StageListViewAdapter.ViewHolder> {

    /**
     * Receives row clicks; when null, clicks are ignored.
     */
    GameMainFragment.OnFragmentInteractionListener mListener;

    public StageListViewAdapter(GameMainFragment.OnFragmentInteractionListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_stage_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The position indexes straight into the current game's Stages list; getItemCount returns
        // 0 when there is no game, so no rows are bound then.
        holder.mItem = AppData.get().currentGame.Stages.elementAt(position);
        holder.title.setText(holder.mItem.GetTitle());
        holder.status.setText(holder.mItem.GetStatus());

        // state 1: stage started
        if ((holder.mItem.time_limit != 0) &&
         (holder.mItem.state == 1)) {
                // Elapsed time is measured against the last GPS fix time when one exists,
                // otherwise against the device clock, converted to whole seconds to compare with
                // lstarted.
                Date d = new Date();
                Location lastLocation = AppData.get().lastLocation;
                if (lastLocation != null) {
                    d.setTime(lastLocation.getTime());
                }
                long elapsed = d.getTime() / 1000 - holder.mItem.lstarted;
                boolean timed = true;
		// type 1: OZ stage
		if (holder.mItem.type == 1) {
		    DataClasses.StageOZData oz = (DataClasses.StageOZData)holder.mItem;
		    if (oz.timing_from_photo) {
		        // Timing starts at the first photo, so until one exists both bars are hidden and
		        // no progress is drawn.
		        if (oz.first_photo == null) {
			    holder.progress.setVisibility(View.GONE);
                    	    holder.overprogress.setVisibility(View.GONE);
			    timed = false;
			} else {
			    elapsed = d.getTime() / 1000 - oz.first_photo.getTime() / 1000;
			}
		    }
		}
            	if (timed) {
            	if (holder.mItem.overtime_limit != 0) {
                    holder.overprogress.setVisibility(View.VISIBLE);
                    holder.overprogress.setMax(holder.mItem.overtime_limit);
                    // The overtime bar shows only the seconds past time_limit; for example,
                    // time_limit 600, overtime_limit 300 and elapsed 750 give 150 of 300.
                    holder.overprogress.setProgress( Math.max(0, (int)elapsed - holder.mItem.time_limit) );
            	} else {
                    holder.overprogress.setVisibility(View.INVISIBLE);
            	}
                holder.progress.setVisibility(View.VISIBLE);
                holder.progress.setMax(holder.mItem.time_limit);
                // The main bar is capped at time_limit, so in the same example it is full at 600
                // of 600.
                holder.progress.setProgress( Math.min( (int)elapsed, holder.mItem.time_limit) );
		// Layout weights split the row width in proportion to the two limits; 600 and 300 give the
		// bars two thirds and one third.
		LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, holder.mItem.time_limit );
		holder.progress.setLayoutParams(lay);
		lay = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.MATCH_PARENT, holder.mItem.overtime_limit );
		holder.overprogress.setLayoutParams(lay);
            } } else {
                // Stages without a time limit, or not in the started state, show no bars.
                holder.progress.setVisibility(View.GONE);
                holder.overprogress.setVisibility(View.GONE);
            }

        // Any state other than 0, 1 or 2 leaves the image view unchanged.
        switch (holder.mItem.state) {
            case 0:
                holder.pic.setImageDrawable(AppData.get().stageStatusIdle);
                break;
            case 1:
                holder.pic.setImageDrawable(AppData.get().stageStatusWorking);
                break;
            case 2:
                holder.pic.setImageDrawable(AppData.get().stageStatusDone);
                break;

        }

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
		    // The position captured at bind time is sent as the last path segment of the URI.
		    mListener.onFragmentInteraction(Uri.parse("http://showStage/" + position ));
		}
            }
        });
        
        holder.mView.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
		    mListener.onFragmentInteraction(Uri.parse("http://showStageLong/" + position ));
		}
		// Returning true consumes the long press, so a normal click is not also delivered.
		return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return (AppData.get().currentGame == null)? 0 : AppData.get().currentGame.Stages.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        TextView title, status;
        public ImageView pic;
        ProgressBar progress, overprogress;
        public DataClasses.StageData mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            title = (TextView)mView.findViewById(R.id.title);
            status = (TextView)mView.findViewById(R.id.status);
            pic = (ImageView)mView.findViewById(R.id.play_pause);
            progress = (ProgressBar)mView.findViewById(R.id.progress);
            // Tints the bars once per holder, green for time and red for overtime.
            progress.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
            overprogress = (ProgressBar)mView.findViewById(R.id.overprogress);
            overprogress.getProgressDrawable().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
        }
    }
}
