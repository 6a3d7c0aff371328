// Stand-in for the game's class: only the members the chad agents use.
package zombie.asset;

import java.io.File;
import java.util.concurrent.Callable;

import zombie.core.utils.NativeImage;

/** Decodes one page of a texture pack on a loader thread; the stand-in's page is an image file beside the pack. */
public class FileTask_LoadPackImage implements Callable<Object> {
    public final String packName;
    public final String imageName;
    private final File file;

    public FileTask_LoadPackImage(String packName, String imageName, File file) {
        this.packName = packName;
        this.imageName = imageName;
        this.file = file;
    }

    @Override
    public Object call() throws Exception {
        return NativeImage.read(file.getPath(), false);
    }
}
