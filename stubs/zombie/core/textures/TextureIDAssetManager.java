// Stand-in for the game's class: only the members the chad agents use.
package zombie.core.textures;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TextureIDAssetManager {
    public static TextureIDAssetManager instance = new TextureIDAssetManager();

    private final ExecutorService files = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "FileTask");
        t.setDaemon(true);
        return t;
    });
    private final Queue<Future<?>> pending = new ConcurrentLinkedQueue<>();

    /** Runs a file task on the loader threads. */
    public void addFileTask(Callable<?> task) {
        pending.add(files.submit(task));
    }

    /** Blocks until every file task handed in so far has finished. */
    public void waitFileTask() throws InterruptedException, ExecutionException {
        for (Future<?> f; (f = pending.poll()) != null; ) {
            f.get();
        }
    }
}
