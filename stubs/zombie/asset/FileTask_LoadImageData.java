// Stand-in for the game's class: only the members the chad agents use.
package zombie.asset;

import java.util.concurrent.Callable;

import zombie.core.utils.NativeImage;

/** Decodes one image file on a loader thread. */
public class FileTask_LoadImageData implements Callable<Object> {
    public final String fileName;

    public FileTask_LoadImageData(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Object call() throws Exception {
        return NativeImage.read(fileName, false);
    }
}
