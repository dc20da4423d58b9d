/*
 * Remote-control screen that drives playback of a file on another device over a socket held by
 * ContextApp. Commands are text blocks made of a header line, a command line and an empty line.
 * Most go through MsgPassService as an intent, while setVolume and queryPlayingInfo write to the
 * socket directly. A StatusPollThread queries the playing state every 500 ms, stores the parsed
 * numbers in fields and posts messages to handler. On the UI thread, handler updates the seek
 * bars, time labels and title, and reacts to negative position codes by changing track or closing
 * the screen. For audio files a FileListAdapter lists the tracks and currentIndex picks the one
 * sent. Polling runs between onResume and onPause and restarts whenever a track is opened.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.core.Logger;
import com.belnenex.sharp.R;
import com.belnenex.util.MsgPassService;
import widget.toast.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 移动端的音乐播放器
 */

@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements OnClickListener,
        OnItemClickListener {

    private ImageButton backButton;

    private ImageButton playButton;// 播放按钮
    private ImageButton pauseButton;// 暂停按钮

    private ImageButton rewButton;// 快退按钮
    private ImageButton ffwdButton;// 快进按钮

    private ImageButton prevButton;// 上一首按钮
    private ImageButton nextButton;// 下一首按钮

    private SeekBar volumeSeekBar;// 音量条
    private SeekBar progressSeekBar;// 进度条

    private ImageButton loopOneButton;// 单曲循环
    private ImageButton loopButton;// 顺序循环
    private ImageButton randomButton;// 随机循环

    private Formatter formatter;
    private StringBuilder timeBuilder;

    private TextView currentTimeView;// 当前播放时间
    private TextView totalTimeView;// 总时长

    private ListView listView;// 列表

    private WifiLock wifiLock;// 锁
    private FileListAdapter fileAdapter;
    private TextView titleView;// 标题

    /**
     * Application object holding the shared socket and the storage file this screen plays.
     */
    private ContextApp app;
    // 播放列表的模式，此模式只是UI上的模式
    private int playMode = 1;
    /**
     * Current poller; replaced by a new thread on every startStatusPolling and set to null by
     * stopStatusPolling.
     */
    private StatusPollThread statusThread;
    /**
     * Time the poll first reported an idle position (-1 or -3); -1 means not idle, and a normal,
     * end-of-track or previous report resets it.
     */
    private long idleStartTime = -1;

    /**
     * duration, position, volume and maxVolume are written by the poll thread and read on the UI
     * thread by handler and onClick; duration and position are milliseconds, as formatTime treats
     * them.
     */
    private int duration;
    private int position;
    private int volume;
    private int currentIndex;
    private int maxVolume;
    /**
     * Taken from the launching intent; when true, the adapter lists sibling audio files instead of
     * the passed playlist, and finish closes the socket.
     */
    private boolean needCloseSocket;

    /**
     * Written by the poll thread and read by handler message 2 to choose between the play and
     * pause buttons.
     */
    private boolean isPlaying = true;
    /**
     * Created with the activity on the UI thread, so its messages run there. Message 0 follows
     * each parsed status reply and message 2 sets the play/pause buttons; StatusPollThread sends
     * both.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // Zero or more is a normal report. A seek bar is left alone while pressed, so a
                // drag in progress is not overwritten.
                if (position >= 0) {
                    if (!volumeSeekBar.isPressed()) {
                        volumeSeekBar.setMax(maxVolume);
                        volumeSeekBar.setProgress(volume);
                    }
                    if (!progressSeekBar.isPressed()) {
                        progressSeekBar.setMax(duration);
                        progressSeekBar.setProgress(position);
                        currentTimeView.setText(formatTime(position));
                        totalTimeView.setText(formatTime(duration));
                    }
                    if (fileAdapter != null) {// a video has no list
                        File file = (File) fileAdapter.getItem(currentIndex);
                        titleView.setText(file.getName());
                    }
                    idleStartTime = -1;
                } else if (position == -2 && fileAdapter != null) {
                    // Position -2 with a track list ends the current track: the poller is stopped
                    // first, then the next track is chosen by playMode and opened, and polling
                    // restarts (inside playIndex for mode 1).
                    stopStatusPolling();
                    if (playMode == 1) {// 顺序循环
                        playNext();
                    } else if (playMode == 0) {// 单曲循环
                        File file = (File) fileAdapter.getItem(currentIndex);
                        openFile(file);
                        startStatusPolling();
                        fileAdapter.notifyDataSetChanged();
                    } else if (playMode == 2) {// 随机循环
                        Random rand = new Random();
                        // Any index in 0..size-1 can come up, including the current one.
                        currentIndex = rand.nextInt(fileAdapter.files.size());
                        File f = (File) fileAdapter.getItem(currentIndex);
                        openFile(f);
                        startStatusPolling();
                        fileAdapter.notifyDataSetChanged();
                    }
                    idleStartTime = -1;
                } else if (position == -3) {
                    // 需要检查到播放结束的状态，然后自动关闭应用
                    if (idleStartTime == -1) {
                        // Positions -3 and -1 are both treated as idle. The first such report
                        // records the time, and once idle reports have kept arriving for 10 s
                        // (e.g. first at 0 ms, again at 10000 ms) the screen finishes. A normal
                        // report in between resets the timer.
                        idleStartTime = System.currentTimeMillis();
                    }

                    long checkTime = System.currentTimeMillis();
                    if (checkTime - idleStartTime >= 10 * 1000) {
                        RemotePlayer.this.finish();

                    }
                } else if (position == -4) {
                    // Position -4 steps back one track as playPrevious chooses it; this path needs
                    // fileAdapter, which only audio files create.
                    playPrevious();// 前一首
                    idleStartTime = -1;
                } else if (position == -1) {
                    // 需要检查到播放结束的状态，然后自动关闭应用
                    if (idleStartTime == -1) {
                        idleStartTime = System.currentTimeMillis();
                    }

                    long checkTime = System.currentTimeMillis();
                    if (checkTime - idleStartTime >= 10 * 1000) {
                        RemotePlayer.this.finish();

                    }
                }

            }
            // Message 2 arrives only when the status reply carried a fifth number, plus once from
            // initViews.
            if (msg.what == 2) {
                Log.e("belnenex", "isPlaying::" + isPlaying);
                if (isPlaying) {
                    playButton.setVisibility(View.GONE);
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                }
            }
        };
    };

    /**
     * Cycles playMode 0 (single loop), 1 (order), 2 (random) and back to 0, e.g. 2 + 1 = 3 wraps
     * to 0. All three mode buttons call this, so each of them just advances to the next mode.
     */
    private void switchPlayMode() {// 转变模式
        playMode += 1;
        if (playMode > 2) {
            playMode = 0;
        }

        updatePlayModeUi(playMode);
    }

    private void initViews() {// 初始化界面的各个控件
        backButton = (ImageButton) findViewById(R.id.back);
        backButton.setOnClickListener(this);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time);
        pauseButton = (ImageButton) findViewById(R.id.pause);// 暂停按钮设置响应点击事件
        pauseButton.setOnClickListener(this);
        playButton = (ImageButton) findViewById(R.id.play);// 播放按钮设置响应点击事件
        playButton.setOnClickListener(this);
        timeBuilder = new StringBuilder();// 播放时间格式转换
        // The formatter writes into timeBuilder; formatTime clears the builder before each use.
        formatter = new Formatter(timeBuilder, Locale.getDefault());
        rewButton = (ImageButton) findViewById(R.id.rew);// 快退按钮设置响应点击事件
        rewButton.setOnClickListener(this);
        ffwdButton = (ImageButton) findViewById(R.id.ffwd);// 快进按钮设置响应点击事件
        ffwdButton.setOnClickListener(this);
        prevButton = (ImageButton) findViewById(R.id.prev);// 上一首按钮设置响应点击事件
        prevButton.setOnClickListener(this);
        nextButton = (ImageButton) findViewById(R.id.next);// 下一首按钮设置响应点击事件
        nextButton.setOnClickListener(this);
        listView = (ListView) findViewById(R.id.listmusic);// 列表
        loopOneButton = (ImageButton) findViewById(R.id.music_loop_one);// 单曲循环模式，设置响应点击事件
        loopOneButton.setOnClickListener(this);
        loopButton = (ImageButton) findViewById(R.id.music_loop);// 顺序循环模式，设置响应点击事件
        loopButton.setOnClickListener(this);
        randomButton = (ImageButton) findViewById(R.id.music_random);// 随机循环模式，设置响应点击事件
        randomButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);

        volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
        volumeSeekBar.setProgress(0);

        progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
        progressSeekBar.setProgress(0);

        // Shows the toast for the starting mode 1 when the screen opens.
        updatePlayModeUi(playMode);
        handler.sendEmptyMessageDelayed(1, 1000);

        volumeSeekBar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Volume is sent only when the user lets go of the bar, not while
                        // dragging.
                        setVolume(seekBar.getProgress());
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                    }
                });
        progressSeekBar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // Only the time label follows the drag; the remote position changes on
                        // release.
                        currentTimeView.setText(formatTime(progress));
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // On release, the remote seeks to the chosen millisecond position and
                        // resumes playing, so the pause button is shown.
                        seekTo(seekBar.getProgress());
                        sendControl("play");
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    }
                });

        // Sets the play/pause buttons from isPlaying, which starts as true, one second after
        // start.
        handler.sendEmptyMessageDelayed(2, 1000);
    }

    private void sendControl(String cmd) {
        // E.g. cmd "pause" gives the header line MediaControl, the line "pause " with a trailing
        // space, and an empty line that ends the block.
        String order = "MediaControl\r\n" + cmd + " \r\n\r\n";
        sendCommand(order);
    }

    /**
     * Mode 0 replays the current index, mode 2 picks a random one, and mode 1 steps back, wrapping
     * from 0 to the last index; e.g. with 5 tracks, index 0 becomes 4. Needs fileAdapter.
     */
    private void playPrevious() {
        if (playMode == 0) {
            currentIndex = currentIndex;
        } else if (playMode == 2) {
            Random rand = new Random();
            currentIndex = rand.nextInt(fileAdapter.files.size());
        } else {
            currentIndex -= 1;
            if (currentIndex < 0) {
                currentIndex = fileAdapter.files.size() - 1;
            }
        }
        playIndex(currentIndex);
    }

    /**
     * Mode 1 wraps from the last index to 0 (e.g. with 3 tracks, 2 becomes 0) and otherwise adds
     * one; an index outside 0..size-1 is left as it is. Modes 0 and 2 behave as in playPrevious.
     */
    private void playNext() {
        if (playMode == 0) {
            currentIndex = currentIndex;
        } else if (playMode == 2) {
            Random rand = new Random();
            currentIndex = rand.nextInt(fileAdapter.files.size());
        } else if (currentIndex == fileAdapter.files.size() - 1) {
            currentIndex = 0;
        } else if (currentIndex < fileAdapter.files.size() - 1
                && currentIndex >= 0) {
            currentIndex += 1;
        }

        playIndex(currentIndex);
    }

    private void openFile(File file) {
        // Resetting duration makes the next poll see a changed value, so isPlaying starts out true
        // unless a fifth status number says otherwise.
        duration = 0;
        String path = file.getAbsolutePath();
        Logger.debug("audio open file++++++++");
        // The path goes through FileMeta.encodePath and is followed by its MIME type on the same
        // Open line.
        String toSend = "Openfile\r\n" + "Open " + FileMeta.encodePath(path) + " "
                + FileMime.getMimeType(path) + "\r\n\r\n";
        sendCommand(toSend);
    }

    /**
     * Every command except setVolume and the status query goes through MsgPassService, started
     * with the text in the "command" extra.
     */
    private void sendCommand(String order) {
        Intent msgIntent = new Intent(RemotePlayer.this,
                MsgPassService.class);
        msgIntent.putExtra("command", order);
        startService(msgIntent);
    }

    private void seekTo(int position) {
        // Negative targets are clamped to 0, e.g. rewinding 5000 ms from 3000 asks for 0; no upper
        // bound is applied.
        String action = "MediaControl\r\nseekTo " + (position < 0 ? 0 : position) + "\r\n\r\n";
        sendCommand(action);
    }

    /**
     * Writes straight to the shared socket on the calling thread, which the permissive StrictMode
     * policy from onCreate allows on the UI thread. Failures are only printed, and with no socket
     * nothing is sent.
     */
    private void setVolume(int volume) {
        if (app.getSocket() != null) {
            try {
                String action = "MediaControl\r\nsetVolume " + volume
                        + "\r\n\r\n";
                app.getSocket().getOutputStream().write(action.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Track list for audio playback; its contents are fixed in the constructor, and the activity's
     * currentIndex marks the playing row.
     */
    class FileListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<File> files = new ArrayList<File>();

        public FileListAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            File file = app.getStorageDir();
            if (file != null) {
                // Without hasmedia, or when needCloseSocket is set, the list is every file in the
                // storage file's folder whose MIME type contains "audio", or only the file itself
                // if that listing is null or empty. Otherwise it is a copy of
                // MainActivity.playlist.
                if (!hasMedia || needCloseSocket) {
                    if (file.getParentFile().listFiles() != null
                            && file.getParentFile().listFiles().length > 0) {
                        for (File f : file.getParentFile().listFiles()) {
                            String mime = FileMime.getMimeType(f.getAbsolutePath());
                            if (mime.contains("audio")) {
                                files.add(f);
                            }
                        }
                    } else {
                        files.add(file);
                    }
                } else {
                    files.addAll(MainActivity.playlist);// 将所有歌加入到列表
                }

            }

        }

        /**
         * Linear search by File.equals; a null or unlisted file returns 0, so playback is marked
         * at the first row.
         */
        public int indexOfFile(File file) {
            if (file != null) {
                int count = files.size();
                for (int i = 0; i < count; i++) {
                    if (file.equals(files.get(i))) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are inflated once and reused; the holder kept as the tag holds the three
            // child views, so rebinding skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.play_item, parent,
                        false);

                ViewHolder holder = new ViewHolder();
                holder.iconView = (ImageView) convertView
                        .findViewById(R.id.playicon);
                holder.nameView = (TextView) convertView
                        .findViewById(R.id.playname);
                convertView.setTag(holder);

                holder.playingIconView = (ImageView) convertView
                        .findViewById(R.id.playing_icon);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Only the row at currentIndex shows the playing icon; notifyDataSetChanged after a
            // track change redraws it.
            if (currentIndex == position) {
                holder.playingIconView.setVisibility(View.VISIBLE);
            } else {
                holder.playingIconView.setVisibility(View.GONE);
            }

            File file = files.get(position);
            String name = file.getName().toLowerCase();
            String mime = FileMime.getMimeType(name);
            // Non-audio names keep 0, and setImageResource(0) shows no image.
            int res = 0;
            if (mime.contains("audio")) {
                res = R.drawable.audio_x_generic;
            }
            holder.nameView.setText(files.get(position).getName());
            holder.iconView.setImageResource(res);

            holder.playingIconView.setId(R.id.playing_icon);

            return convertView;
        }

        class ViewHolder {
            ImageView iconView;
            ImageView playingIconView;
            TextView nameView;
        }

    }

    /**
     * A Thread can be started only once, so each startStatusPolling makes a fresh instance.
     * running is volatile, so a stopPolling call from the UI thread is seen by the loop.
     */
    private class StatusPollThread extends Thread {
        private List<String> values = new ArrayList<String>();
        private volatile boolean running = false;

        public void startPolling() {
            running = true;
            start();
        }

        public void stopPolling() {
            running = false;
            // The interrupt breaks the 500 ms sleep; run catches the InterruptedException, and the
            // loop ends on its next running check.
            interrupt();
        }

        @Override
        public void run() {
            // Drops leftover replies so each read below gets the answer to its own query.
            drainSocket();// 清空socket中残留的数据

            while (running) {
                try {
                    sleep(500);
                    String msg = queryPlayingInfo();// 音乐信息
                    values.clear();
                    Log.e("msg:", msg);
                    Logger.info("msg " + msg);
                    if (msg != null) {
                        // Collects every signed integer in the reply, in order; e.g. a reply
                        // holding 180000, 42000, 7, 15 and 1 gives duration 180000, position
                        // 42000, volume 7, maxVolume 15 and a playing flag of 1.
                        Pattern pattern = Pattern.compile("-?\\d+");
                        Matcher m = pattern.matcher(msg);
                        while (m.find()) {
                            values.add(m.group(0));
                        }

                        // Replies with fewer than four numbers are ignored. Without a fifth
                        // number, isPlaying comes from whether the first value changed since the
                        // last poll, and message 2 is not sent.
                        if (values.size() >= 4) {
                            if (duration == Integer.valueOf(values.get(0))) {
                                isPlaying = false;
                            } else {
                                isPlaying = true;
                            }
                            duration = Integer.valueOf(values.get(0));// 当前播放曲目的总长
                            position = Integer.valueOf(values.get(1));// 当前播放的位置
                            volume = Integer.valueOf(values.get(2));
                            maxVolume = Integer.valueOf(values.get(3));

                            if (values.size() >= 5) {
                                if (Integer.valueOf(values.get(4)) == 1) {
                                    isPlaying = true;
                                } else {
                                    isPlaying = false;
                                }
                                handler.sendEmptyMessage(2);
                            }
                            // Sent after the fields are written, so the handler reads this poll's
                            // values.
                            handler.sendEmptyMessage(0);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Logger.info("update thread is exit");
        }
    }

    /**
     * Called on the poll thread before its loop; the timeout ends it through the caught
     * IOException.
     */
    void drainSocket() {
        if (app.getSocket() != null) {
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    // Reads until one times out after 500 ms or the stream has ended. The timeout
                    // stays set on the socket and also limits later reads.
                    app.getSocket().setSoTimeout(500);
                    if (app.getSocket().getInputStream().read(buffer) < 0) {
                        break;
                    }
                }
            } catch (IOException ignore) {

            }
        }
    }

    public String queryPlayingInfo() {
        if (app.getSocket() != null) {
            try {
                app.getSocket()
                        .getOutputStream()
                        .write(("MediaControl\r\n" + "getPlayingInfo "
                                + ("\r\n" + "\r\n")).getBytes());
                app.getSocket().getOutputStream().flush();

                byte[] buffer = new byte[256];
                // Reads once, up to 256 bytes, so the whole reply must arrive in one read. A
                // timeout, an ended stream (len -1 makes the String constructor throw) or any
                // other failure returns null.
                int len = app.getSocket().getInputStream().read(buffer);
                return new String(buffer, 0, len);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void sendKeyEvent(int keyCode) {// 发送按键事件
        // Sends the Android key code number, e.g. KEYCODE_VOLUME_UP, as the second line of a
        // KEYEVENT block.
        String action = "KEYEVENT\r\n" + keyCode + "\r\n\r\n";
        sendCommand(action);
    }

    // 指定播放第几个。
    public void playIndex(int index) {// 根据索引，进行播放
        // currentIndex is stored even when index is out of range, which only logs; polling
        // restarts in both cases. Needs fileAdapter.
        currentIndex = index;
        if (index < fileAdapter.getCount()) {
            File file = (File) fileAdapter.getItem(index);
            openFile(file);
            fileAdapter.notifyDataSetChanged();

            playButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.VISIBLE);

            Logger.info("play file " + file.getName());
        } else {
            Log.e("belnenex", "the song index is not right");
        }
        startStatusPolling();
    }

    private void startStatusPolling() {
        // Stopping first keeps at most one poller reading the socket.
        stopStatusPolling();

        statusThread = new StatusPollThread();
        statusThread.startPolling();
    }

    private void stopStatusPolling() {
        if (statusThread != null) {
            statusThread.stopPolling();
            // Waits out a read in progress (at most the 500 ms timeout), so the next poller
            // does not share the socket with it.
            try {
                statusThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            statusThread = null;
        }
    }

    private String formatTime(int timeMs) {// 格式化时间
        // Converts milliseconds to mm:ss, or to hh:mm:ss from one hour up; e.g. 65000 gives 01:05
        // and 3725000 gives 01:02:05.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter appends to timeBuilder, so the builder is cleared first. Because the builder
        // is shared, this is called only from the UI thread.
        timeBuilder.setLength(0);
        return hours > 0 ? formatter.format("%02d:%02d:%02d", hours, minutes,
                seconds).toString() : formatter.format("%02d:%02d", minutes,
                seconds).toString();
    }

    private void updatePlayModeUi(int playMode) {
        // Sets the loop and random button images and toasts the mode name. Mode 1 leaves
        // randomButton as it was, which after a 2, 0, 1 cycle is the off image set by mode 0.
        switch (playMode) {
            case 0:// 单曲循环
                randomButton.setImageResource(R.drawable.button_random_off);
                loopButton.setImageResource(R.drawable.button_single_on);
                ToastUtil.makeText(getApplicationContext(),
                        getString(R.string.keep), Toast.LENGTH_SHORT).show();
                break;
            case 1:// 顺序播放
                loopButton.setImageResource(R.drawable.button_order_on);
                ToastUtil.makeText(getApplicationContext(),
                        getString(R.string.goon), Toast.LENGTH_SHORT).show();
                break;
            case 2:// 随机播放
                loopButton.setImageResource(R.drawable.button_order_off);
                randomButton.setImageResource(R.drawable.button_random_on);
                ToastUtil.makeText(getApplicationContext(),
                        getString(R.string.random), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void finish() {
        try {
            // Failures are ignored, including the case where no lock was created because no
            // WifiManager was found.
            wifiLock.release();
        } catch (Exception e) {

        }
        // The finish control is sent twice, 200 ms apart, and the sleep blocks the calling thread.
        sendControl("finish");
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendControl("finish");
        super.finish();
        // The socket is closed here only when the launching intent set needCloseSocket.
        if (needCloseSocket && app.getSocket() != null) {
            try {
                app.getSocket().getInputStream().close();
                app.getSocket().getOutputStream().close();
                app.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.play:
                sendControl("play");
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                break;
            case R.id.pause:
                sendControl("pause");
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
                break;
            case R.id.ffwd:
                // Skips 5000 ms from the last polled position, forward or back.
                seekTo(position + 5000);
                break;
            case R.id.rew:
                seekTo(position - 5000);
                break;
            case R.id.prev:
                playPrevious();
                break;
            case R.id.next:
                playNext();
                break;
            case R.id.music_loop_one:// 单曲播放单曲循环
            case R.id.music_loop: // 单曲
            case R.id.music_random:// 随机
                switchPlayMode();
                break;
        }
    }

    /**
     * Row the list scrolls to when launched with hasmedia; it does not change currentIndex.
     */
    private int musicPosition = 0;

    /**
     * Read in the FileListAdapter constructor, so it must be set from the intent before onCreate
     * creates the adapter.
     */
    private boolean hasMedia = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Permits all operations on the UI thread, including the socket writes in setVolume and
        // the closes in finish.
        android.os.StrictMode.ThreadPolicy policy = new android.os.StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        android.os.StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        // Must come before setContentView, and this order keeps that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // Keeps Wi-Fi awake while the screen is open; finish releases it.
            wifiLock = wifiManager.createWifiLock("remote player");// 锁住网络
            wifiLock.acquire();// 上锁
        }

        setContentView(R.layout.remoteplayer);
        this.app = (ContextApp) getApplication();
        File file = app.getStorageDir();
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        musicPosition = getIntent().getIntExtra("musicPosition", 0);
        Logger.info("music position is " + musicPosition);

        titleView = (TextView) findViewById(R.id.musictitle);
        if (file != null) {
            titleView.setText(file.getName());
        }

        // initViews must run first, because the adapter setup below uses listView and the video
        // branch hides views that initViews found.
        initViews();
        // The track list exists only for audio. For any other file, such as a video, fileAdapter
        // stays null.
        if (file != null
                && FileMime.getMimeType(file.getName()).contains("audio")) {// 判断是否为音频文件
            fileAdapter = new FileListAdapter(this);
            listView.setAdapter(fileAdapter);
            if (hasMedia) {
                listView.setSelection(musicPosition);
            }

            // setSelection above only scrolls; the playing row comes from indexOfFile, which is 0
            // when the file is not in the list.
            currentIndex = fileAdapter.indexOfFile(file);
        }
        if (file != null
                && FileMime.getMimeType(file.getName()).contains("video")) {// 判断是否为视频文件
            // For video, track navigation, the mode buttons and the list are hidden, since no
            // fileAdapter exists.
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            loopButton.setVisibility(View.GONE);
            loopOneButton.setVisibility(View.GONE);
            randomButton.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        }
        Log.d("onCreate", "oncreate");

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        playIndex(index);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 音乐播放器键盘事件
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Volume keys go to the remote device as key events and are consumed, so the phone's
            // own volume is unchanged.
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Polling stops while the screen is in the background and restarts in onResume.
        stopStatusPolling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startStatusPolling();
    }

}
