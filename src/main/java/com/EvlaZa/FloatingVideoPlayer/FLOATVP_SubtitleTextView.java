/*
 * Displays timed subtitle text for a MediaPlayer. setSubtitleSource parses a SubRip file into the
 * cue list, and setPlayer starts a loop on the main looper. Every 100 ms that loop reads the
 * player's position and passes it to showCueAt, which shows the first cue covering that position
 * or clears the text. The loop and the setters share the cue list and the player field.
 */
package com.EvlaZa.FloatingVideoPlayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the SubRip (.srt) cue for the current position of the player it is given.
 */
public class FLOATVP_SubtitleTextView extends TextView {
    /**
     * One parsed cue. start and end are in milliseconds and showCueAt treats both ends as
     * inclusive; text holds the cue's lines joined by newlines.
     */
    public static class Cue {
        public final long start;
        public final long end;
        public final String text;

        public Cue(long start, long end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    public final ArrayList<Cue> cues = new ArrayList<>();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer player;
    /**
     * Reposts itself every 100 ms while player is non-null; once player is null it returns without
     * reposting, which ends the loop. An IllegalStateException from getCurrentPosition, which
     * MediaPlayer throws in an invalid state, is swallowed so that polling goes on.
     */
    public final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            try {
                showCueAt(player.getCurrentPosition());
            } catch (IllegalStateException ignored) {
            }
            handler.postDelayed(this, 100);
        }
    };

    public FLOATVP_SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
        // Removing first keeps at most one updater pending, so calling setPlayer twice does not
        // double the update rate.
        handler.removeCallbacks(updater);
        if (player != null) {
            handler.post(updater);
        }
    }

    /**
     * Reads the cues of a SubRip file; a null or unreadable path leaves none.
     */
    public void setSubtitleSource(String path, String mime) {
        cues.clear();
        if (path == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            // A start of -1 means no cue is open, and text lines read then are skipped.
            long start = -1;
            long end = -1;
            StringBuilder text = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                // Strips any byte order mark so that it never reaches parseTime or the cue text.
                line = line.replace("\uFEFF", "").trim();
                // A timing line opens a new cue and drops any text collected since the last blank
                // line. A line with nothing after the arrow leaves times[1] missing, and the
                // resulting exception empties the whole list.
                if (line.contains("-->")) {
                    String[] times = line.split("-->");
                    start = parseTime(times[0]);
                    end = parseTime(times[1]);
                    text.setLength(0);
                } else if (line.isEmpty()) {
                    // A blank line closes the open cue. The index line that follows is then
                    // ignored because start is back at -1.
                    if (start >= 0) {
                        cues.add(new Cue(start, end, text.toString()));
                    }
                    start = -1;
                } else if (start >= 0) {
                    text.append(text.length() > 0 ? "\n" : "").append(line);
                }
            }
            // Closes the last cue when the file does not end with a blank line.
            if (start >= 0) {
                cues.add(new Cue(start, end, text.toString()));
            }
        } catch (IOException | RuntimeException e) {
            // Any read or parse failure leaves no cues at all, not even the ones read before it.
            cues.clear();
        }
    }

    /**
     * "00:01:02,500" is 62500 ms.
     */
    public static long parseTime(String time) {
        // A '.' is accepted in place of ',' before the milliseconds. For example, "00:01:02,500"
        // splits into 00, 01, 02 and 500, giving 0 + 60000 + 2000 + 500. Fewer than four fields
        // throws, and setSubtitleSource catches that.
        String[] parts = time.trim().replace('.', ',').split("[:,]");
        return Long.parseLong(parts[0]) * 3600000 + Long.parseLong(parts[1]) * 60000
                + Long.parseLong(parts[2]) * 1000 + Long.parseLong(parts[3]);
    }

    public void showCueAt(long position) {
        // Linear scan in file order, so when cues overlap the earlier one wins.
        for (Cue cue : cues) {
            if (position >= cue.start && position <= cue.end) {
                setText(cue.text);
                return;
            }
        }
        setText("");
    }
}
