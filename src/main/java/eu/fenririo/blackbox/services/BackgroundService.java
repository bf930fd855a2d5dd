/*
 * Runs as a foreground service that starts a network, a location and a socket worker thread. Each
 * thread is created only while its field is still null, so repeated start commands don't start
 * duplicates. onDestroy interrupts and clears all three threads, then broadcasts a restart action.
 * START_STICKY asks the system to recreate the service after it is killed.
 */
package eu.fenririo.blackbox.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import eu.fenririo.blackbox.classes.AppData;

public class BackgroundService  extends Service {

    private NetworkThread nThread=null;
    private LocationThread lThread=null;
    private SocketThread sThread=null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // AppData must be initialised and its notification built before startForeground hands that
        // notification to the system.
        AppData.get().Init(this,true);

        AppData.get().makeNotification(this);
        startForeground(2, AppData.get().notification);

        if(nThread==null)
        {
            nThread=new NetworkThread(this);
            nThread.start();
        }

        if(lThread==null)
        {
            lThread=new LocationThread(this,this);
            lThread.start();
        }

        if(sThread==null)
        {
            sThread=new SocketThread(this);
            sThread.start();
        }

		return START_STICKY;
	}

    @Override
    public void onDestroy()
    {
        if(nThread!=null)
        {
            nThread.interrupt();
            nThread=null;
        }

        if(lThread!=null)
        {
            lThread.interrupt();
            lThread=null;
        }

        if(sThread!=null)
        {
            sThread.interrupt();
            sThread=null;
        }

        super.onDestroy();

        sendBroadcast(new Intent("eu.fenririo.blackbox.RestartSensor"));
    }

    @Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
}
