package unnamed;

import com.EvlaZa.FloatingVideoPlayer.FLOATVP_MyVideoInputGallery.FLOATVP_ItemEntryNew;

import java.util.ArrayList;

/**
 * State shared by the screens and the popup players: the list to play, the chosen entry and the
 * number of popups open.
 */
public class PlayerDefaults {
    public static ArrayList<FLOATVP_ItemEntryNew> videoList = new ArrayList<>();
    public static int selectedIndex;
    public static int popupCount;
    public static int playbackMode;

    // Written by the players; nothing reads them.
    public static boolean popupClosed, popupShown, popupHidden, popupActive, closeRequested, volumeChanged, orientationChanged;
    public static int closeState, stopReason, activeIndex, popupState;
}
