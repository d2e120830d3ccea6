package unnamed;

/**
 * Turns playback times into labels and seek bar progress (out of 100) and back.
 */
public class TimeFormatter {

    /**
     * 65000 ms gives "1:05", 3723000 ms gives "1:02:03".
     */
    public String formatTime(long ms) {
        long totalSeconds = ms / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    public int getProgressPercent(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        return (int) (position * 100 / duration);
    }

    public int progressToPosition(int progress, long duration) {
        return (int) (duration * progress / 100);
    }
}
