/*
 * Supplies player icons by id from PNG files in the app's files folder and downloads missing ones
 * one at a time. GetIcon decodes a cached file when one exists. Otherwise it queues the id in
 * Icons and returns the bundled default drawable. UpdateStuff fetches the id at the head of the
 * queue whenever no request is running. A finished download removes that id and broadcasts a local
 * update message carrying it, so listeners can ask GetIcon again.
 */
package eu.fenririo.blackbox.services;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import eu.fenririo.blackbox.R;
import eu.fenririo.blackbox.classes.AppData;

import java.io.File;
import java.util.Vector;

public class IconDownloader {
	public Vector<Integer> Icons=new Vector<Integer>();
	public File rootFolder;
	
	public Bitmap GetIcon(int id)
	{
		// Ids of zero or below, and ids already queued, skip the file and get the default icon
		// straight away.
		if(id>0 && Icons.indexOf(id)==-1) //icona esistente, e non presa in lista
		{
			File icon=FileFromID(id);
			if(icon.exists())
			{
				try
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The file is treated as drawn for the default density and scaled to the
					// screen, so a 48 px icon becomes 96 px at twice that density.
					options.inDensity=DisplayMetrics.DENSITY_DEFAULT;
					options.inTargetDensity = AppData.get().ctx.getResources().getDisplayMetrics().densityDpi;
					options.inScaled=true;
					Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(icon),options);
					if (bitmap != null)
						return bitmap;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

            // Reached when the file is missing or can't be decoded; the id is queued once.
            synchronized(Icons)
            {
                //scarica
                if(Icons.indexOf(id)==-1)
                    Icons.add(id);
            }
		}

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity=DisplayMetrics.DENSITY_DEFAULT;
        options.inTargetDensity = AppData.get().ctx.getResources().getDisplayMetrics().densityDpi;
        options.inScaled=true;
		return BitmapFactory.decodeResource(AppData.get().ctx.getResources(),R.drawable.default_networked_icon,options);
	}

	public File FileFromID(int id)
	{
		if(rootFolder==null)
			rootFolder=AppData.get().ctx.getFilesDir();
		return new File(rootFolder,"icon_"+id+".png");
	}

    AsyncHttpClient client;
	public void UpdateStuff() {

		if(Icons.size()==0)
			return;

        //scarica
        if(client==null) {
            // The client field acts as the busy flag: it stays set until a handler clears it, so
            // only one download runs at a time.
            final File icon = FileFromID(Icons.get(0));
            client=new AsyncHttpClient();
            client.get("http://www.offroad-tracker.example/icons/"+String.valueOf(Icons.get(0))+".png",new FileAsyncHttpResponseHandler(icon) {
                    @Override public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                        // Deleting the partial file keeps GetIcon from treating it as cached, and
                        // the id stays at the head so a later call retries it.
                        if(file.exists())
                        file.delete();
                        client=null;
                    }

                    @Override public void onSuccess(int i, Header[] headers, File file) {
                        client=null;
                        Intent intent=new Intent("localMessage");
                        intent.putExtra("message","update_network_players");
                        intent.putExtra("icon",Icons.get(0));
                        Icons.removeElementAt(0);
                        LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                    }
                });
        }


	}
}
