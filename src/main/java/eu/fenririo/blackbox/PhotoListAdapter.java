/*
 * Lists the photos stored in the app's external pictures directory as a RecyclerView grid and
 * passes taps and long presses to a listener. UpdateItems rereads the directory into mValues and
 * tags each photo with the state and value of the game point whose photoPath equals the file's
 * absolute path. Binding writes a small thumbnail next to each photo the first time and reuses it
 * afterwards. Each item's Checked flag drives the checkmark overlay; resetCheckmarks clears all
 * flags without refreshing the view, so callers must notify afterwards.
 */
package eu.fenririo.blackbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

public class PhotoListAdapter extends RecyclerView.Adapter<PhotoListAdapter.ViewHolder> {

    public void resetCheckmarks() {
        for (int p=0;p<mValues.size();p++)
        {
            mValues.elementAt(p).Checked=false;
        }
    }

    /**
     * One row of the list; Checked holds the selection on the item itself, so it survives
     * rebinding.
     */
    public class PhotoItem
    {
        public String fileName;
        public String title;
        public int State;
        public int value;
        public boolean Checked=false;
    }

    /**
     * Replaced rather than cleared on each UpdateItems; stays empty when the directory or its
     * listing is unavailable.
     */
    private Vector<PhotoItem> mValues;
    public void UpdateItems()
    {
        mValues=new Vector<>();
        final DataClasses.GameData gd=AppData.get().currentGame;
        File parent=_context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (parent==null)
            return;
        File[] files = parent.listFiles();
        if (files==null)
            return;
        for (int i = 0; i < files.length; i++) {
            // skip generated thumbnails
            if (files[i].getName().contains(".th"))
                continue;
            PhotoItem item=new PhotoItem();
            // The absolute path is the key matched against each point's photoPath below.
            item.fileName=files[i].getAbsolutePath();
            item.title=files[i].getName();
            item.State=0;
            item.value=0;

            if (gd!=null){
                for (int n=0;n<gd.Stages.size();n++) {
                    DataClasses.StageData s = gd.Stages.get(n);
                    // Only type 1 stages are searched, so the cast on the next line runs only for
                    // them.
                    if (s.type != 1)
                        continue;
                    DataClasses.StageOZData t=(DataClasses.StageOZData)s;
                    for (int x=0;x<t.Points.size();x++) {
                        DataClasses.IDOZLocation l = t.Points.get(x);
                        // If several points reference the same file, the last match sets state and
                        // value, and each match appends its value to the title, e.g. "a.jpg ( 10
                        // )".
                        if (l.photoPath.equals(item.fileName)){
                            item.State=l.State;
                            item.value=l.value;
                            item.title += " ( "+l.value+" )";
                        }
                    }
                }
            }
            mValues.add(item);
        }
    }
    private final OnListFragmentInteractionListener mListener;
    /**
     * Set by the constructor before UpdateItems runs, because UpdateItems needs it to find the
     * pictures directory.
     */
    Context _context;

    public PhotoListAdapter(Context c, OnListFragmentInteractionListener listener) {
        _context=c;
        mListener = listener;
        UpdateItems();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_photoitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mItem = mValues.get(position);
        holder.title.setText(holder.mItem.title);
        holder.check.setVisibility(holder.mItem.Checked?View.VISIBLE:View.GONE);
        String fn=holder.mItem.fileName;
        // Derives the thumbnail path, e.g. photo.jpg becomes photo.th.jpg, which carries the ".th"
        // marker that UpdateItems uses to skip thumbnails.
        String newImageName=fn.replaceAll(".jpg",".th.jpg");
        File newImage=new File(newImageName);
        // create a thumbnail of at most 128px on its longer side
        if (!newImage.exists()) {
            try {
                // If the photo cannot be decoded, the resulting exception is swallowed by the
                // outer catch and no thumbnail is written.
                Bitmap bmp1=BitmapFactory.decodeFile(fn);
                float w=bmp1.getWidth()/128.0f;
                float h=bmp1.getHeight()/128.0f;
                // The scale factor is the larger of the two ratios to 128, so the longer side ends
                // at 128: a 4000x3000 photo gives 31.25 and becomes 128x96. Images smaller than
                // 128 are enlarged the same way, e.g. 64x32 gives 0.5 and becomes 128x64.
                float coeficient=Math.max(w,h);
                Bitmap bmp=Utils.scaleBitmap(bmp1,bmp1.getWidth()/coeficient,bmp1.getHeight()/coeficient);
                    try {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
                        byte[] bb = bytes.toByteArray();
                        try (FileOutputStream fi=new FileOutputStream(newImageName)) {
                            fi.write(bb);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            } catch (Exception e) {
            }
        }
        // Reads the thumbnail back from disk; if it could not be created, decodeFile returns null
        // and the image view is cleared.
        Bitmap bm=BitmapFactory.decodeFile(newImageName);
        holder.pic.setImageBitmap(bm);
        // Tints the state icon for states 0 to 4; other values keep the previous tint of a
        // recycled holder.
        switch (holder.mItem.State){
            case 0:
                holder.state.setColorFilter(ContextCompat.getColor(_context, R.color.oz_state_0), PorterDuff.Mode.MULTIPLY);
                break;
            case 1:
                holder.state.setColorFilter(ContextCompat.getColor(_context,R.color.oz_state_1), PorterDuff.Mode.MULTIPLY);
                break;
            case 2:
                holder.state.setColorFilter(ContextCompat.getColor(_context,R.color.oz_state_2), PorterDuff.Mode.MULTIPLY);
                break;
            case 3:
                holder.state.setColorFilter(ContextCompat.getColor(_context,R.color.oz_state_3), PorterDuff.Mode.MULTIPLY);
                break;
            case 4:
                holder.state.setColorFilter(ContextCompat.getColor(_context,R.color.oz_state_4), PorterDuff.Mode.MULTIPLY);
                break;
        }
        // The listener reads holder.mItem when the tap happens, so a recycled holder reports the
        // item it is bound to at that moment.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (null != mListener) {
                    mListener.onListFragmentInteractionLong(holder.mItem);
                }
                // Returning true consumes the long press, so no ordinary click fires as well.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Receives click and long-click events on photo items.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(PhotoItem item);
        void onListFragmentInteractionLong(PhotoItem item);
    }

    /**
     * Looks up the row's views once, so binding does not search the layout again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView title;
        public ImageView pic;
        public ImageView state;
        public ImageView check;
        public PhotoItem mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            title=(TextView)view.findViewById(R.id.title);
            pic=(ImageView) view.findViewById(R.id.pic);
            state=(ImageView) view.findViewById(R.id.icon);
            check=(ImageView) view.findViewById(R.id.check);
        }


    }
}
