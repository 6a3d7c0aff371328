// Stand-in for the game's main: a short session (boot, multiplayer join, frames, exit) that reaches the classes the chad agents patch.
package standin;

import java.io.File;
import java.util.Arrays;

import pzopt.ActionEval;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.WorldSimulation;
import zombie.iso.IsoCell;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.vehicles.BaseVehicle;

public class Game {
    public static void main(String[] args) throws Exception {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        File mods = new File(System.getProperty("user.home"), "Zomboid/mods");

        // boot: mods, Lua, scripts, tile definitions
        System.out.println("[Game] boot");
        String[] ids = mods.list();
        if (ids != null) Arrays.sort(ids);
        for (String id : ids == null ? new String[0] : ids) ZomboidFileSystem.instance.loadMod(id);
        ZomboidFileSystem.instance.loadModPackFiles();
        ZomboidFileSystem.instance.loadModTileDefs();
        LuaManager.env = new KahluaTable();
        LuaManager.thread = new KahluaThread();
        int lua = 0;
        for (String id : ZomboidFileSystem.instance.getModIDs())
            for (String dir : new String[] {"shared", "client", "server"}) {
                File[] files = new File(mods, id + "/media/lua/" + dir).listFiles((d, n) -> n.endsWith(".lua"));
                if (files == null) continue;
                Arrays.sort(files);
                for (File f : files) { LuaManager.RunLua(f.getPath(), false); lua++; }
            }
        System.out.println("[Game] " + ZomboidFileSystem.instance.getModIDs().size() + " mods, " + lua + " Lua files");

        // join a multiplayer server as a client: flags and state only
        GameClient.client = true;
        IsoWorld.instance.currentCell = new IsoCell();
        IsoPlayer.players[0] = new IsoPlayer();
        IsoZombie[] zombies = new IsoZombie[8];
        for (int i = 0; i < zombies.length; i++) {
            zombies[i] = new IsoZombie();
            zombies[i].remoteZombie = i % 2 == 1;
        }
        BaseVehicle car = new BaseVehicle();
        IsoWorld.instance.currentCell.getVehicles().add(car);
        System.out.println("[Game] joined as a client");

        // frames: zombies, vehicles, physics, lighting
        for (int frame = 0; frame < frames; frame++) {
            IsoWorld.instance.frameNo++;
            for (IsoZombie z : zombies) ActionEval.submit(z, false);
            car.update();
            WorldSimulation.instance.updatePhysic();
        }
        System.out.println("[Game] " + frames + " frames: batched " + ActionEval.batched + ", physics steps " + WorldSimulation.steps
                + ", vehicle updates " + BaseVehicle.updates);
        System.out.println("[Game] exit");
    }
}
