/*
 * Runs a background loop that keeps one non-blocking TCP connection to the game server open while
 * the current game calls for it, and exchanges length-prefixed little-endian packets over it. Each
 * pass of run() checks whether the service should keep running and whether the game state needs a
 * connection, then opens or finishes the connection and polls the selector once without blocking.
 * Incoming packets are a 2-byte length followed by a body whose first byte selects a command.
 * Handling a command updates the shared AppData singleton, sends local broadcasts and usually
 * stores the next request in output_buffer, which the writable branch then sends. The two private
 * builders produce those requests, and last_known_timestamp carries the server's latest location
 * timestamp from one request to the next.
 */
package eu.fenririo.blackbox.services;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.fenririo.blackbox.classes.AppData;
import eu.fenririo.blackbox.classes.DataClasses;
import eu.fenririo.blackbox.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SocketThread extends Thread {
    private static String TAG = "socket";
    /**
     * Opened once in the constructor and closed when run() ends; if opening fails it stays null.
     */
    private Selector selector = null;
    /**
     * Kept so the loop can call stopForeground on the owning service when AppData says the service
     * should no longer run.
     */
    public Service service;
    public SocketThread(Service service)
    {
        super();
        this.service = service;
        try {
            selector = Selector.open();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Null whenever there is no connection; every error path closes the channel and sets it back
     * to null so the next pass opens a fresh one.
     */
    SocketChannel socketChannel = null;
    /**
     * The timestamp from the last command 1 packet, echoed back in each location request. It is
     * reset to 0 on each new connection, on command 4, and when forceSocketUpdate is set, so that
     * the next request carries 0.
     */
    int last_known_timestamp=0;

    @Override
    public synchronized void run() {
        boolean exit = false;
        // Counts passes with no bytes read or written. Any non-zero value switches the sleep from
        // 10 ms to 1 s, and more than 30 such passes forces a reconnect.
        int idle_count = 0;
        // Counts failed finishConnect checks for the pending connection; an exception sets it to
        // 100 so the limit of 30 trips at once.
        int connect_attempts = 0;
        // 2-byte packet header
        ByteBuffer input_buffer = ByteBuffer.allocate(2);
        input_buffer.order(ByteOrder.LITTLE_ENDIAN);
        // packet body, allocated once the header is complete
        ByteBuffer data_buffer = null;
        // Holds at most one pending request; a newly built request replaces any part of the
        // previous one that has not been sent yet.
        ByteBuffer output_buffer = null;
        while (!exit)
        {
            try {
                if (idle_count > 0 ) sleep(1000);
                else sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupt ends the loop, and the channel and selector are then closed after
                // the loop.
                exit = true;
                continue;
            }
            if (!AppData.get().ServiceShouldRun())
            {
                // Passing true also removes the foreground notification; exit then leads to the
                // cleanup after the loop.
                service.stopForeground(true);
                AppData.get().stopService();
                exit = true;
                continue;
            }
            // Published on every pass, before the gating check below, so the online flag drops as
            // soon as the channel is closed.
            AppData.get().SetOnlineRealtime(socketChannel != null && socketChannel.isConnected());
            DataClasses.GameData gd = AppData.get().currentGame;
            // A connection is kept only while GPS is needed, a game is started, a session exists,
            // bit 0 of the game options is set, no overspeed penalty is running and the GPS state
            // is not gseNoGPS. If any of these fails, an open channel is closed and the pass ends.
            if (!AppData.get().NeedsGps() || gd == null || gd.GameState!= DataClasses.GameStateEnum.gseStarted || AppData.get().session.equals("") || (gd.options & 1) != 1 || AppData.get().overspeedPenaltyTill != 0 || AppData.get().GpsState==AppData.GpsStateEnum.gseNoGPS)
            {
                if (socketChannel != null && socketChannel.isConnected())
                {
                    try {
                        socketChannel.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    socketChannel = null;
                }
                continue;
            }
            if (socketChannel == null)
            {
                try {
                    socketChannel = SocketChannel.open();
                } catch (Exception e) {
                    e.printStackTrace();
                    socketChannel = null;
                    continue;
                }
                try {
                    // Non-blocking mode is required for connect, register and selectNow below; if
                    // it cannot be set, the channel is discarded.
                    socketChannel.configureBlocking(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        socketChannel.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                    socketChannel = null;
                    continue;
                }
            }
            if (!socketChannel.isConnected())
            {
                if (!socketChannel.isConnectionPending()) {
                    try {
                        Log.d(TAG, "connecting...");
                        // In non-blocking mode this only starts the connection; completion is
                        // checked through finishConnect on later passes in the else branch.
                        socketChannel.connect(new InetSocketAddress("game-server.example", 1844));
                        // Registered for both read and write so that selectNow reports the channel
                        // as soon as the login packet can be sent.
                        socketChannel.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                        last_known_timestamp = 0;
                        // drop any partially received packet of a previous connection
                        input_buffer.clear();
                        data_buffer = null;
                        ByteBuffer bb = ByteBuffer.allocate(1000);
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        // Placeholder for the length header, patched once the body is written.
                        bb.putShort((short) 0);
                        bb.put((byte) AppData.op_commands.op_login.ordinal());
                        String session = AppData.get().session;
                        if (session != null) {
                            // Layout after the opcode: 2-byte session length, session bytes in the
                            // platform default charset, then latitude and longitude as floats. For
                            // a 3-byte session the packet is 2+1+2+3+8 = 16 bytes, and the header
                            // holds 14.
                            byte[] session_bytes = session.getBytes();
                            bb.putShort((short) session_bytes.length);
                            bb.put(session_bytes);
                        } else bb.putShort((short) 0);
                        Location loc = AppData.get().lastLocation;
                        if (loc != null) {
                            bb.putFloat((float) loc.getLatitude());
                            bb.putFloat((float) loc.getLongitude());
                        } else {
                            bb.putFloat(0);
                            bb.putFloat(0);
                        }
                        // The header counts only the bytes after itself, so it is the final
                        // position minus 2.
                        bb.putShort(0, (short) (bb.position() - 2));
                        // Limit and position bound the copy to the written bytes, so output_buffer
                        // is sized exactly to the packet and starts at position 0, ready to be
                        // written.
                        bb.limit(bb.position());
                        output_buffer = ByteBuffer.allocate(bb.position());
                        bb.position(0);
                        output_buffer.put(bb);
                        output_buffer.position(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            socketChannel.close();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        socketChannel = null;
                    }
                    // counters start over after a connection attempt
                    idle_count = 0;
                    connect_attempts = 0;
                    continue;
                }
                else
                {
                    try {
                        // false means the connection is still pending. With idle_count at zero
                        // these passes sleep about 10 ms each, so 31 failed checks close the
                        // channel after roughly a third of a second.
                        if (!socketChannel.finishConnect()) {
                            connect_attempts++;
                            Log.d(TAG, "still not connected");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        connect_attempts = 100;
                    }
                    if (connect_attempts > 30) {
                        try {
                            socketChannel.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        socketChannel = null;
                    }
                    continue;
                }
            }
            // More than 30 idle passes at 1 s each means about half a minute without traffic,
            // after which the channel is dropped.
            if (idle_count > 30) {
                Log.d(TAG, "reconnect - no activity");
                try {
                    socketChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                socketChannel = null;
            }
            ++idle_count;
            int ctr = 0;
            try {
                // selectNow does not block; the 10 ms or 1 s sleep at the top of the loop sets the
                // polling rate.
                ctr = selector.selectNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (ctr > 0)
            {
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iter = keys.iterator();
                while (iter.hasNext())
                {
                    SelectionKey k = iter.next();
                    Log.d(TAG, "selected "+k.toString());
                    if (k.isValid())
                    {
                        if (k.isReadable()) {
                            // The 2-byte header is read only while no body is pending; once a body
                            // buffer exists, the reads go into it instead.
                            if (data_buffer == null) {
                                try {
                                    int c = socketChannel.read(input_buffer);
                                    // A read of -1 means the peer closed the stream. The thrown
                                    // exception leads to the catch, which closes the channel.
                                    if (c == -1) throw new IOException("disconnected");
                                    Log.d(TAG, "received some data "+c);
                                    idle_count = 0;
                                    if (input_buffer.position() == 2) {
                                        // Absolute get so the position is left alone; the rewind
                                        // below prepares input_buffer for the next header.
                                        short data_size = input_buffer.getShort(0);
                                        // Values above 2 are reduced by 2 before the body is
                                        // allocated, so a header of 10 gives an 8-byte body. A
                                        // value of 1 or 2 is used unchanged. Zero or a negative
                                        // value allocates no body, and the header is simply
                                        // dropped.
                                        if (data_size > 2) {
                                            data_size -= 2;
                                        }
                                        if (data_size > 0) {
                                            data_buffer = ByteBuffer.allocate(data_size);
                                            data_buffer.order(ByteOrder.LITTLE_ENDIAN);
                                        }
                                        input_buffer.rewind();
                                    }
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    try {
                                        socketChannel.close();
                                    } catch (Exception ee) {
                                        ee.printStackTrace();
                                    }
                                    socketChannel = null;
                                    break;
                                }
                            }
                            // Runs in the same pass right after the header completes, so a body
                            // that has already arrived is read without waiting for another select.
                            if (data_buffer != null) try {
                                if (socketChannel.read(data_buffer) == -1) throw new IOException("disconnected");
                                idle_count = 0;
                                // Only a completely filled body is parsed; a partial body stays in
                                // data_buffer until later reads fill it.
                                if (data_buffer.remaining() == 0) {
                                    ByteBuffer bb = data_buffer;
                                    // Cleared before parsing so the next read starts with a new
                                    // header, even if parsing throws.
                                    data_buffer = null;
                                    bb.rewind();
                                    byte command = bb.get();
                                    Log.d(TAG, "command: "+command);
                                    // login result
                                    if (command == 0) {
                                        byte auth_result = bb.get();
                                        // A result of 0 is turned into an exception so the catch
                                        // below closes the channel. A result of 1 starts the
                                        // location polling cycle, and any other value sends
                                        // nothing.
                                        if (auth_result == 0) throw new IOException("login failed");
                                        if (auth_result == 1)
                                        {
                                            output_buffer = generateNewLocationRequest(last_known_timestamp);
                                        }
                                    }
                                    // player locations
                                    else if (command == 1)
                                    {
                                        // After the 4-byte timestamp, each record takes 13 bytes:
                                        // id (int), latitude and longitude (floats) and an online
                                        // byte. For example, a 30-byte body is the command byte,
                                        // the timestamp and two records.
                                        int timestamp = bb.getInt();
                                        // True whenever at least one player record follows the
                                        // timestamp.
                                        boolean has_names = bb.hasRemaining();
                                        Vector<Integer> unknown_players = new Vector<>();
                                        // Locked on the AppData instance so that other code
                                        // locking on it sees a consistent NetworkedPlayers map.
                                        synchronized (AppData.get()) {
                                            while (bb.hasRemaining()) {
                                                int player_internal_id = bb.getInt();
                                                float lat = bb.getFloat();
                                                float lon = bb.getFloat();
                                                byte is_online = bb.get();
                                                Log.d(TAG, "got loc update " + player_internal_id);
                                                AppData.NetworkedPlayer player = null;
                                                if (AppData.get().NetworkedPlayers.containsKey(player_internal_id))
                                                    player = AppData.get().NetworkedPlayers.get(player_internal_id);
                                                if (player == null) {
                                                    player = new AppData.NetworkedPlayer();
                                                    AppData.get().NetworkedPlayers.put(player_internal_id, player);
                                                    player.id = player_internal_id;
                                                    // A new player gets its decimal id as a placeholder
                                                    // name and is queued for a player info request.
                                                    player.name = Integer.toString(player_internal_id);
                                                    unknown_players.add(player_internal_id);
                                                }
                                                player.lat = lat;
                                                player.lon = lon;
                                                player.is_online = is_online != 0;
                                                // was_offline stays set once a player has been seen
                                                // offline; only the online flag follows later
                                                // updates.
                                                if (!player.is_online) player.was_offline = true;
                                                player.got_update = true;
                                            }
                                        }
                                        last_known_timestamp = timestamp;
                                        if (AppData.get().forceSocketUpdate)
                                        {
                                            AppData.get().forceSocketUpdate = false;
                                            last_known_timestamp = 0;
                                        }
                                        if (has_names)
                                        {
                                            Intent intent = new Intent("localMessage");
                                            intent.putExtra("message", "update_network_players");
                                            LocalBroadcastManager.getInstance(AppData.get().ctx).sendBroadcast(intent);
                                        }
                                        // Player info is requested first when there are unknown
                                        // ids. Its reply (command 2) then queues the next location
                                        // request, so polling carries on.
                                        if (unknown_players.size() > 0)
                                        {
                                            output_buffer = generatePlayerInfoRequest(unknown_players);
                                        }
                                        else {
                                            output_buffer = generateNewLocationRequest(last_known_timestamp);
                                        }
                                    }
                                    // player names, colors and icons
                                    else if (command == 2)
                                    {
                                        while (bb.hasRemaining())
                                        {
                                            // Each record is: id (int), name length (short), UTF-8
                                            // name bytes, color (int) and icon (int). Records for
                                            // ids not already in NetworkedPlayers are read and
                                            // skipped.
                                            int player_id = bb.getInt();
                                            short name_len = bb.getShort();
                                            byte [] name_bytes = new byte[name_len];
                                            bb.get(name_bytes);
                                            String name = new String(name_bytes, StandardCharsets.UTF_8);
                                            int color = bb.getInt();
                                            int icon = bb.getInt();
                                            synchronized (AppData.get()) {
                                                if (AppData.get().NetworkedPlayers.containsKey(player_id))
                                                {
                                                    AppData.NetworkedPlayer player = AppData.get().NetworkedPlayers.get(player_id);
                                                    player.name = name;
                                                    player.color = color;
                                                    player.icon = icon;
                                                    player.got_update = true;
                                                }
                                            }
                                        }
                                        Utils.SendLocalMessage("update_network_players");
                                        output_buffer = generateNewLocationRequest(last_known_timestamp);
                                    }
                                    // circle taking state
                                    else if (command == 3)
                                    {
                                        // The body holds two counted lists. The first gives id and
                                        // time-left byte pairs for circles being taken, and the
                                        // second gives id, times-taken and score triples for
                                        // circle points.
                                        short found_ctr = bb.getShort();
                                        Log.d(TAG, "accepted circles "+found_ctr);
                                        while (found_ctr>0)
                                        {
                                            --found_ctr;
                                            // The id and time are read before the null check on
                                            // the game, so the buffer stays aligned for the second
                                            // list even with no current game.
                                            int id = bb.getInt();
                                            int time_left = bb.get();
                                            // bb.get() sign-extends, so a byte above 127 arrives
                                            // negative and is restored to 128-255. 0xFF is the same
                                            // value sent as "taking_circle" when no circles are
                                            // being taken.
                                            if (time_left < 0) time_left += 0x100;
                                            DataClasses.GameData gd2 = AppData.get().currentGame;
                                            boolean found = false;
                                            if (gd2 != null)
                                            {
                                                for (int f1 = 0; f1 < gd2.Stages.size(); f1++)
                                                {
                                                    DataClasses.StageData sd = gd2.Stages.get(f1);
                                                    // Only stages of type 6 are cast to StageGonkaData
                                                    // and matched through their currentlyTakingLocation.
                                                    if (sd.type == 6) {
                                                        DataClasses.StageGonkaData sgd = (DataClasses.StageGonkaData) sd;
                                                        if (sgd.currentlyTakingLocation != null && sgd.currentlyTakingLocation.id == id)
                                                        {
                                                            sgd.remoteLocationTime = time_left;
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (!found)
                                                {
                                                    Log.d(TAG, "could not found circle");
                                                }
                                                else
                                                {
                                                    Utils.SendLocalMessage("taking_circle", time_left);
                                                }
                                            }
                                        }
                                        found_ctr = bb.getShort();
                                        Log.d(TAG, "updated circles "+found_ctr);
                                        DataClasses.GameData gd2 = AppData.get().currentGame;
                                        boolean changes = false;
                                        // With no current game the second list is not read;
                                        // nothing follows it in the body, so no later data is
                                        // misread.
                                        if (gd2 != null) while (found_ctr>0)
                                        {
                                            --found_ctr;
                                            int id = bb.getInt();
                                            short times_taken = bb.getShort();
                                            short score = bb.getShort();
                                            Log.d(TAG, "update circle circle "+id+" times taken "+times_taken);
                                            boolean found = false;
                                            for (int f1 = 0; f1 < gd2.Stages.size() && !found; f1++)
                                            {
                                                DataClasses.StageData sd = gd2.Stages.get(f1);
                                                if (sd.type == 6) {
                                                    DataClasses.StageGonkaData sgd = (DataClasses.StageGonkaData) sd;
                                                    for (int f2=0; f2<sgd.Points.size(); f2++) {
                                                        DataClasses.GonkaLocation point = sgd.Points.get(f2);
                                                        if (point.id == id)
                                                        {
                                                            // Set on any matching point, even when the values
                                                            // are unchanged, so one match is enough to send
                                                            // photo_changed.
                                                            changes = true;
                                                            point.TimesTaken = times_taken;
                                                            point.Score = score;
                                                            found = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            if (!found)
                                            {
                                                Log.d(TAG, "could not found circle");
                                            }
                                        }
                                        if (changes)
                                        {
                                            Utils.SendLocalMessage("photo_changed");
                                        }
                                    }
                                    // full reset of network state
                                    else if (command == 4)
                                    {
                                        synchronized (AppData.get()) {
                                            // Empties the player map under the AppData lock;
                                            // listeners are then told to remove the players from
                                            // the display.
                                            AppData.get().NetworkedPlayers.clear();
                                        }
                                        Utils.SendLocalMessage("remove_network_players");
                                        // The next location request then carries timestamp 0.
                                        last_known_timestamp = 0;
                                        DataClasses.GameData gd2 = AppData.get().currentGame;
                                        if (gd2 != null) for (int f1 = 0; f1 < gd2.Stages.size(); f1++)
                                        {
                                            DataClasses.StageData sd = gd2.Stages.get(f1);
                                            if (sd.type == 6) {
                                                DataClasses.StageGonkaData sgd = (DataClasses.StageGonkaData) sd;
                                                for (int f2=0; f2<sgd.Points.size(); f2++) {
                                                    DataClasses.GonkaLocation point = sgd.Points.get(f2);
                                                    // Every point of every type-6 stage is zeroed, not
                                                    // only points mentioned by the server.
                                                    point.TimesTaken = 0;
                                                    point.Score = 0;
                                                }
                                            }
                                        }
                                        Utils.SendLocalMessage("photo_changed");
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                try {
                                    socketChannel.close();
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                                socketChannel = null;
                                break;
                            }
                        }
                        // Checked after reading in the same key pass, so a request built from a
                        // packet that has just completed can go out in the same pass.
                        if (k.isWritable() && output_buffer !=null)
                        {
                            try {
                                int c = socketChannel.write(output_buffer);
                                Log.d(TAG, "sent some data "+c);
                                idle_count = 0;
                                // A partial write keeps the buffer position, and the rest is sent
                                // on later writable passes.
                                if (output_buffer.remaining() == 0) output_buffer = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    socketChannel.close();
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }
                                socketChannel = null;
                                break;
                            }
                        }
                    }
                    // The selector does not clear selectedKeys by itself, so each handled key is
                    // removed here; otherwise it would be reported again on the next select.
                    iter.remove();
                }
            }
        }
        // a stopped service leaves no connection open
        try {
            if (socketChannel != null) socketChannel.close();
            selector.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an op_player_info packet: opcode, id count (int), then each id (int). For 3 ids this
     * is 2+1+4+12 = 19 bytes with header 17. The 1000-byte scratch buffer has room for 248 ids.
     */
    private ByteBuffer generatePlayerInfoRequest(Vector<Integer> unknown_players) {
        ByteBuffer bb = ByteBuffer.allocate(1000);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 0);
        bb.put((byte) AppData.op_commands.op_player_info.ordinal());
        bb.putInt(unknown_players.size());
        for (int f1=0; f1 < unknown_players.size(); f1++)
        {
            bb.putInt(unknown_players.get(f1));
        }
        // Same header patch and exact-size copy as the login packet, so the returned buffer holds
        // exactly the packet bytes at position 0.
        bb.putShort(0, (short) (bb.position() - 2));
        bb.limit(bb.position());
        ByteBuffer output_buffer = ByteBuffer.allocate(bb.position());
        bb.position(0);
        output_buffer.put(bb);
        output_buffer.position(0);
        return output_buffer;
    }

    /**
     * Returns one buffer that may hold two packets back to back: an optional op_circle_taken
     * packet, then an op_location packet that is always present. The 1 MiB buffer is cut down to
     * the bytes written by setting limit and position at the end.
     */
    private ByteBuffer generateNewLocationRequest(int timestamp) {
        Log.d(TAG, "generateNewLocationRequest");
        ByteBuffer output_buffer = ByteBuffer.allocate(1048576);
        DataClasses.GameData gd = AppData.get().currentGame;
        // Circle-taking is reported only for a started game and only when the user is not a
        // watcher; otherwise only the location packet is built.
        if (gd != null && gd.GameState == DataClasses.GameStateEnum.gseStarted && !AppData.get().IsWatcher) {
            Vector<DataClasses.GonkaLocation> taking_circles = new Vector<>();
            for (int f1 = 0; f1 < gd.Stages.size(); f1++) {
                DataClasses.StageData sd = gd.Stages.get(f1);
                // A circle counts as being taken when its stage is of type 6 with state 1, has a
                // currentlyTakingLocation and has a locationTime above 0.
                if (sd.type == 6 && sd.state == 1) {
                    DataClasses.StageGonkaData sgd = (DataClasses.StageGonkaData) sd;
                    if (sgd.currentlyTakingLocation != null && sgd.locationTime > 0) {
                        taking_circles.add(sgd.currentlyTakingLocation);
                    }
                }
            }
            short taking_circles_count = (short) taking_circles.size();
            if (taking_circles_count > 0) {
                // Layout: header, opcode, count (short), then each id (int). Two circles give
                // 2+1+2+8 = 13 bytes with header 11.
                ByteBuffer attempt_taking_request = ByteBuffer.allocate(1000 + taking_circles_count * 10);
                attempt_taking_request.order(ByteOrder.LITTLE_ENDIAN);
                attempt_taking_request.putShort((short) 0);
                attempt_taking_request.put((byte) AppData.op_commands.op_circle_taken.ordinal());
                Log.d(TAG, "sending taking circle command");
                attempt_taking_request.putShort(taking_circles_count);
                for (int f1 = 0; f1 < taking_circles.size(); f1++) {
                    attempt_taking_request.putInt(taking_circles.get(f1).id);
                }
                attempt_taking_request.putShort(0, (short) (attempt_taking_request.position() - 2));
                attempt_taking_request.limit(attempt_taking_request.position());
                attempt_taking_request.position(0);
                output_buffer.put(attempt_taking_request);
            } else {
                Log.d(TAG, "no circles to take");
                // 0xFF is broadcast locally as the taking_circle value, the same value command 3
                // can restore from a sign-extended byte.
                Utils.SendLocalMessage("taking_circle", 0xff);
            }
        }
        ByteBuffer bb = ByteBuffer.allocate(1000);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) 0);
        // Body: opcode, latitude, longitude and timestamp, which is 1+4+4+4 = 13 bytes after the
        // 2-byte header. Without a known location, zeros are sent for both coordinates.
        bb.put((byte) AppData.op_commands.op_location.ordinal());
        Location loc = AppData.get().lastLocation;
        if (loc != null) {
            bb.putFloat((float) loc.getLatitude());
            bb.putFloat((float) loc.getLongitude());
        } else {
            bb.putFloat(0);
            bb.putFloat(0);
        }
        bb.putInt(timestamp);
        // The header holds 13 here, the body length, excluding the header itself.
        bb.putShort(0, (short) (bb.position() - 2));
        bb.limit(bb.position());
        // Position 0 with the limit at the end makes put copy exactly this packet after any circle
        // packet already in output_buffer.
        bb.position(0);
        output_buffer.put(bb);

        //we have filled it
        output_buffer.limit(output_buffer.position());
        // Limit at the end of the written data and position 0 make write() send only the packets
        // built above.
        output_buffer.position(0);
        return output_buffer;
    }
}
