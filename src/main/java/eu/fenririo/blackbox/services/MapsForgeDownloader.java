/*
 * Fetches one offline map for the current map id through a state machine that each UpdateStuff
 * call advances as far as it can. Unknown map files are removed first (state 0). Then id.info is
 * fetched (1, waiting in 2, backing off in 3), and the expected byte size is read from it (4). The
 * map is fetched when it is missing or the wrong size (5, waiting in 6, backing off in 7), and the
 * run finishes through 8 in 9. HTTP callbacks change the state asynchronously, and max and cur
 * expose download progress. An invalid info file or a size mismatch deletes files, restarts at 0
 * and raises penalty, which after passing 10 forces state 9.
 */
package eu.fenririo.blackbox.services;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.utils.Utils;

import java.io.File;

import org.json.JSONArray;

public class MapsForgeDownloader
  {
    /**
     * 0 means no map is selected; UpdateStuff then keeps the state at 0.
     */
    public int id = 0;
    public int state = 0;
    /**
     * Set by LoadMap, which must run before a nonzero id reaches UpdateStuff; it defaults to the
     * same folder the map download writes into.
     */
    public File rootFolder;

    /**
     * Download progress in bytes, updated by the map download's progress callback.
     */
    public int max = 0;
    public int cur = 0;

    /**
     * Expected map size in bytes, the first element of the info file's JSON array.
     */
    public int pack_size = 0;
    /**
     * Returns null in every state except 9, and also when the file is absent.
     */
    public File getMapFile()
      {
        File map = new File(rootFolder, id+".map");
        // After more than ten failures the state is 9 with no map on disk.
        if (state == 9 && map.exists())
          return map;
        return null;
      }

    /**
     * Counts failed attempts that restarted the machine; LoadMap resets it only when the id
     * changes.
     */
    public int penalty = 0;

    /**
     * Calling again with the same id keeps the current progress; a new id restarts from state 0.
     */
    public void LoadMap(int mapId)
      {
        if (rootFolder == null)
          rootFolder = AppData.get().ctx.getFilesDir();
        if (id != mapId)
          {
            id = mapId;
            state = 0;
            penalty = 0;
          }
      }

    /**
     * Deletes every file whose name contains "map" but not "<id>.map". With id 12, "7.map" is
     * removed, while "12.map" and also "112.map" are kept. Other ids' .info files lack "map" and
     * survive.
     */
    public void CleanupOldStuff()
      {
        File[] files = rootFolder.listFiles();
        for (int i = 0; i < files.length; i++)
          {
            File file = files[i];
            if (!file.getName().contains("map"))
              continue;
            if (!file.getName().contains(id+".map"))
              file.delete();
          }
      }

    /**
     * Backoff counter for states 3 and 7, reset to 0 by each failure callback.
     */
    public int wait_cnt;
    /**
     * Steps through states that complete at once and stops at a waiting or final state. With both
     * files already valid, one call goes 0→1→4→5→8→9.
     */
    public void UpdateStuff()
      {
        if (id == 0)
          {
            state = 0;
            return;
          }
        if (penalty > 10)
          state = 9;
        boolean running = true;
        while (running)
          {
            switch (state)
              {

                case 0:
                  CleanupOldStuff();
                  state = 1;
                  break;

                case 1:
                  File fInfo = new File(rootFolder, id+".info");
                  if (fInfo.exists())
                    state = 4;
                  else
                    {
                      state = 2;
                      AsyncHttpClient client = new AsyncHttpClient();
                      // The body is written straight into the info file; a failure deletes any
                      // partial file and enters the backoff.
                      client.get("http://offroad-maps.example/osm/" + id + ".info", new FileAsyncHttpResponseHandler(fInfo)
                        {
                          @Override
                          public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
                            {
                              if (file.exists())
                                file.delete();
                              wait_cnt = 0;
                              state = 3;
                            }
                          @Override
                          public void onSuccess(int statusCode, Header[] headers, File response)
                            {
                              state = 4;
                            }
                        });
                      running = false;
                    }
                  break;

                // Waiting for the info callback to move the state on.
                case 2:
                  running = false;
                  break;

                case 3:
                  // one wait per call; the info file is asked for again after 60 calls
                  if (wait_cnt++ > 60)
                    state = 1;
                  else
                    running = false;
                  break;

                case 4:
                  fInfo = new File(rootFolder, id+".info");
                  pack_size = 0;
                  try
                    {
                      // An empty or unparsable info file leaves pack_size at 0, which discards the
                      // info file and starts over with a penalty.
                      String txt = Utils.getStringFromFile(fInfo.toString());
                      JSONArray json = new JSONArray(txt);
                      if (txt.length() > 0)
                        pack_size = json.getInt(0);
                    }
                  catch (Exception e)
                    {
                      e.printStackTrace();
                    }
                  if (pack_size > 0)
                    state = 5;
                  else
                  {
                    fInfo.delete();
                    state = 0;
                    penalty++;
                  }
                  break;

                case 5:
                  File fMap = new File(AppData.get().ctx.getFilesDir(), id+".map");
                  // An existing map with exactly the expected size is reused without downloading.
                  if (fMap.exists() && fMap.length() == pack_size)
                    state = 8;
                  else
                    {
                      state = 6;
                      max = pack_size;
                      cur = 0;
                      AsyncHttpClient client = new AsyncHttpClient();
                      client.get("http://offroad-maps.example/osm/" + id + ".map", new FileAsyncHttpResponseHandler(fMap)
                        {
                          @Override
                          public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
                            {
                              if (file.exists())
                                file.delete();
                              wait_cnt = 0;
                              state = 7;
                            }
                          @Override
                          public void onProgress(long bytesWritten, long totalSize)
                            {
                              max = (int) totalSize;
                              cur = (int) bytesWritten;
                            }
                          @Override
                          public void onSuccess(int statusCode, Header[] headers, File response)
                            {
                              // A completed download of the wrong size deletes both the map and
                              // the info file, so the next pass fetches fresh info.
                              if ((int) response.length() == pack_size)
                                state = 8;
                              else
                              {
                                response.delete();
                                new File(AppData.get().ctx.getFilesDir(), id+".info").delete();
                                state = 0;
                                penalty++;
                              }
                            }
                        });
                      running = false;
                    }
                  break;

                case 6:
                  running = false;
                  break;

                // Same backoff as state 3, but the retry returns to state 5 and fetches only the
                // map, not the info file again.
                case 7:
                  if (wait_cnt++ > 60)
                    state = 5;
                  else
                    running = false;
                  break;

                case 8:
                  state = 9;
                  break;

                // Final state: the map is ready, or the penalty limit was passed.
                case 9:
                  running = false;
                  break;

                default:
                  break;
              }
          }
      }

  }
