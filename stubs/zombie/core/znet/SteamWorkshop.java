// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.znet;

/** Workshop items; the stand-in has no Steam, so a request completes at once. */
public class SteamWorkshop {
    public static SteamWorkshop instance = new SteamWorkshop();

    public void SubscribeItem(long itemID, Object callback) {
        onItemSubscribed(itemID);
    }

    public void DownloadItem(long itemID, boolean highPriority, Object callback) {
        onItemDownloaded(itemID);
    }

    public void onItemSubscribed(long itemID) {
        System.out.println("[Game] workshop item " + Long.toUnsignedString(itemID) + " subscribed");
    }

    public void onItemDownloaded(long itemID) {
        System.out.println("[Game] workshop item " + Long.toUnsignedString(itemID) + " downloaded");
    }
}
