// Stand-in for the game's main: a short session (boot, multiplayer join, frames, exit) that reaches the classes the chad agents patch.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import pzopt.ActionEval;
import pzopt.CharDraw;
import pzopt.LuaPrecompiler;
import pzopt.SeparateBatch;
import pzopt.ShortWait;
import pzopt.TileDefPreload;
import se.krka.kahlua.converter.KahluaConverterManager;
import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.integration.expose.LuaJavaInvoker;
import se.krka.kahlua.integration.expose.caller.MethodCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import se.krka.kahlua.vm.LuaClosure;
import se.krka.kahlua.vm.Prototype;
import zombie.Lua.Event;
import zombie.DebugFileWatcher;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.asset.FileTask_LoadImageData;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.characters.NetworkZombieAI;
import zombie.characters.component.NetworkComponent;
import zombie.characters.component.NetworkZombieComponent;
import zombie.characters.component.StateMachineComponent;
import zombie.core.Core;
import zombie.core.physics.CarController;
import zombie.core.physics.WorldSimulation;
import zombie.core.raknet.UdpEngine;
import zombie.core.skinnedmodel.advancedanimation.AnimNode;
import zombie.core.skinnedmodel.advancedanimation.AnimationVariableHandle;
import zombie.core.skinnedmodel.advancedanimation.IAnimationVariableSlot;
import zombie.core.textures.TextureIDAssetManager;
import zombie.core.znet.SteamUtils;
import zombie.gameStates.GameLoadingState;
import zombie.gameStates.IngameState;
import zombie.iso.IsoCell;
import zombie.iso.IsoChunkMap;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.network.GameClient;
import zombie.popman.NetworkZombieSimulator;
import zombie.scripting.ScriptManager;
import zombie.tileDepth.TilesetDepthTexture;
import zombie.vehicles.BaseVehicle;

public class Game {
    public static void main(String[] args) throws Exception {
        int frames = args.length > 0 ? Integer.parseInt(args[0]) : 10;
        File mods = new File(System.getProperty("user.home"), "Zomboid/mods");

        // boot: mods, Lua, scripts, tile definitions
        System.out.println("[Game] boot");
        LuaPrecompiler.start(); // pzopt, the game's patch layer, starts with the game
        SteamUtils.init();
        String[] ids = mods.list();
        if (ids != null) Arrays.sort(ids);
        for (String id : ids == null ? new String[0] : ids) ZomboidFileSystem.instance.loadMod(id);
        ZomboidFileSystem.instance.loadModPackFiles();
        ZomboidFileSystem.instance.loadModTileDefs();
        DebugFileWatcher watcher = new DebugFileWatcher(); // the game's and each mod's media, watched for changes
        watcher.addDirectoryRecurse(ZomboidFileSystem.instance.getMediaPath("lua"));
        for (String id : ZomboidFileSystem.instance.getModIDs()) watcher.addDirectoryRecurse(new File(mods, id + "/media").getPath());
        TileDefPreload.start(); // pzopt preloads the tile definitions in the menu
        if (!ZomboidFileSystem.instance.getModIDs().isEmpty()) Thread.sleep(1000); // the loading screen before the mods' Lua
        new TilesetDepthTexture(depthMap(), 16, 16, 4, 4).load();
        Core.getInstance().ResetLua("default", "boot");
        Event onGameStart = new Event("OnGameStart"); // the functions the Lua files define
        LuaManager.env = new KahluaTable();
        LuaManager.thread = new KahluaThread();
        int lua = 0;
        for (String id : ZomboidFileSystem.instance.getModIDs())
            for (String dir : new String[] {"shared", "client", "server"}) {
                File[] files = new File(mods, id + "/media/lua/" + dir).listFiles((d, n) -> n.endsWith(".lua"));
                if (files == null) continue;
                Arrays.sort(files);
                for (File f : files) {
                    LuaClosure chunk;
                    try {
                        chunk = LuaManager.RunLua(f.getPath(), false);
                    } catch (RuntimeException e) { // a file that does not compile is reported and skipped
                        System.out.println("[Game] Lua file not loaded: " + f.getPath() + ": " + e.getMessage());
                        continue;
                    }
                    for (Prototype p : chunk.prototype.prototypes) onGameStart.callbacks.add(new LuaClosure(p));
                    lua++;
                }
            }
        System.out.println("[Game] " + ZomboidFileSystem.instance.getModIDs().size() + " mods, " + lua + " Lua files");

        // join a multiplayer server as a client: the loading screen (scripts, anim sets, textures, OnGameStart), flags and state
        UdpEngine udp = new UdpEngine(0, 0, 1, "", false);
        udp.Connect("127.0.0.1", 16261, "", false);
        GameLoadingState loading = new GameLoadingState();
        loading.enter();
        ScriptManager.instance.Load();
        for (File f : files(new File(ZomboidFileSystem.instance.getMediaPath("AnimSets")), ".xml")) AnimNode.Parse(f.getPath());
        for (String id : ZomboidFileSystem.instance.getModIDs())
            for (File f : files(new File(mods, id + "/media/textures"), ".png")) TextureIDAssetManager.instance.addFileTask(new FileTask_LoadImageData(f.getPath()));
        TextureIDAssetManager.instance.waitFileTask(); // and the texture pack pages
        onGameStart.trigger(LuaManager.env, new LuaCaller(), new Object[0]);
        GameClient.client = true;
        TileDefPreload.install(null, null); // the tile definitions: pzopt's preload or a stock load
        ScriptManager.instance.PostTileDefinitions();
        IsoWorld.instance.currentCell = new IsoCell();
        IsoPlayer.players[0] = new IsoPlayer();
        IsoZombie[] zombies = new IsoZombie[8];
        AnimationVariableHandle walk = new AnimationVariableHandle();
        IAnimationVariableSlot walkSlot = new IAnimationVariableSlot() {};
        for (int i = 0; i < zombies.length; i++) {
            zombies[i] = new IsoZombie();
            zombies[i].remoteZombie = i % 2 == 1;
            if (i % 2 == 0) NetworkZombieSimulator.getInstance().authoriseZombies.add((short) i); // owned by this client
            zombies[i].x = zombies[i].y = 80 + 3 * i;
            NetworkZombieComponent net = new NetworkZombieComponent(); // ECS components: network and state machine
            net.remote = zombies[i].remoteZombie;
            net.networkAI = new NetworkZombieAI();
            zombies[i].getECSComponentMap().put(NetworkComponent.class, net);
            zombies[i].pzoptStateMachineComponent = new StateMachineComponent();
            if (i % 4 == 0) zombies[i].pzoptStateMachineComponent.getActionContext().variables.put(walk, walkSlot);
            if (i % 4 == 1) zombies[i].getGameVariablesInternal().variables.put(walk, walkSlot);
        }
        // three parked cars on the diagonal of a 3x3-chunk map at chunk (10, 10), tiles 80..103
        IsoChunkMap map = IsoWorld.instance.currentCell.chunkMap[0] = new IsoChunkMap(10, 10);
        IsoGridSquare ground = new IsoGridSquare();
        ground.floor = true;
        BaseVehicle[] cars = new BaseVehicle[3];
        for (int i = 0; i < cars.length; i++) {
            cars[i] = new BaseVehicle();
            cars[i].vehicleId = (short) i;
            cars[i].x = cars[i].y = 84 + 8 * i;
            cars[i].square = ground;
            map.getChunks()[4 * i].vehicles.add(cars[i]);
            IsoWorld.instance.currentCell.getVehicles().add(cars[i]);
        }
        int atRest = 0, remote = 0, netAis = 0, walking = 0;
        Event onZombieUpdate = new Event("OnZombieUpdate"); // one Lua handler, called for each zombie every frame
        onZombieUpdate.callbacks.add(new LuaClosure(new Prototype()));
        LuaCaller caller = new LuaCaller();
        Prototype onTick = new Prototype(); // a Lua handler run every frame that calls the exposed Java method getFrameNo
        onTick.constants = new Object[] {new LuaJavaInvoker(new KahluaConverterManager(), IsoWorld.class, "getFrameNo",
                new MethodCaller(IsoWorld.class.getMethod("getFrameNo"), IsoWorld.instance, false))};
        Object luaFrame = null;
        Prototype tick = new Prototype(), step = new Prototype(); // Lua to Lua: a vararg Lua function calling a Lua helper every frame
        tick.name = "tick"; step.name = "step";
        tick.isVararg = true;
        tick.constants = new Object[] {new LuaClosure(step)};
        LightScan.flag = IsoWorld.instance.currentCell; // lighting: which zombies are on the light stack
        LightScan.stack.push(zombies[0]);
        LightScan.list.addAll(Arrays.asList(zombies));
        LightSquare[] squares = new LightSquare[16]; // a 4x4 grid of squares whose light is checked every frame
        for (int i = 0; i < squares.length; i++) squares[i] = new LightSquare();
        squares[5].tick = -1; // a square never lit yet
        loading.exit();
        new IngameState().enter();
        System.out.println("[Game] joined as a client");

        // frames: zombies, vehicles, physics, lighting
        for (int frame = 0; frame < frames; frame++) {
            IsoWorld.instance.frameNo++;
            for (IsoZombie z : zombies) { ActionEval.submit(z, false); z.updateVehicleNear(); }
            SeparateBatch.runAll(zombies.length); // the horde batch: one authorised-id read per zombie
            CharDraw.draw();
            ShortWait.pause(100_000);
            if (frame < 2) cars[0].setDriver(frame == 0 ? IsoPlayer.players[0] : null); // the player drives for one frame
            for (BaseVehicle car : cars) {
                car.update();
                car.isVisibleTo(0);
                car.getController().checkShouldBeActive();
                if (car.isAtRest()) atRest++;
            }
            WorldSimulation.instance.updatePhysic();
            for (IsoZombie z : zombies) { // animation and network queries
                if (z.isRemote()) remote++;
                if (z.getNetworkCharacterAI() != null) netAis++;
                if (z.getVariable(walk) != null) walking++;
            }
            for (IsoZombie z : zombies) onZombieUpdate.trigger(LuaManager.env, caller, new Object[] {z});
            LightScan.update();
            LightSquare.counter[0] = 1 + frame / 10; // the light counter moves every 10 frames
            for (int i = 0; i < squares.length; i++) squares[i].isDirty(i);
            luaFrame = caller.pcall(LuaManager.thread, new LuaClosure(onTick))[0];
            caller.pcall(LuaManager.thread, new LuaClosure(tick));
            Thread.sleep(16); // about 60 frames a second
        }
        System.out.println("[Game] " + frames + " frames: batched " + ActionEval.batched + ", physics steps " + WorldSimulation.steps
                + ", vehicle updates " + BaseVehicle.updates + ", LOS checks " + BaseVehicle.losChecks + ", near-vehicle scans "
                + IsoZombie.nearScans + ", driven-vehicle scans " + CarController.scans + ", cars at rest " + atRest + ", authorised reads " + SeparateBatch.hits
                + ", full light scans " + LightScan.scans + ", native dirty checks " + LightSquare.nativeCalls
                + ", remote answers " + remote + ", zombie AIs " + netAis + ", walk variables " + walking + ", Lua saw frame " + luaFrame);
        udp.Shutdown();
        System.out.println("[Game] exit");
    }

    private static File[] files(File dir, String suffix) {
        File[] files = dir.listFiles((d, n) -> n.endsWith(suffix));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** The depth map of the one tileset, ~/Zomboid/depthmaps.png (4x4 tiles of 16 px, the left half set), written once. */
    private static String depthMap() throws IOException {
        File f = new File(ZomboidFileSystem.instance.getCacheDir(), "depthmaps.png");
        if (!f.exists()) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 32; x++) img.setRGB(x, y, 0xff000000 | 4 * x << 16);
            f.getParentFile().mkdirs();
            ImageIO.write(img, "png", f);
        }
        return f.getPath();
    }
}
