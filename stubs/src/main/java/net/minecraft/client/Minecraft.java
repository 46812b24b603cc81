// Stand-in for Minecraft: net.minecraft.client.Minecraft, the client: its level, player, screen, particles and sounds, ticked without a window.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    /** Size of the scaled GUI of the stand-in's window (854 x 480 at scale 2). */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final ParticleEngine particleEngine = new ParticleEngine(null);
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    private final SoundManager soundManager = new SoundManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread gameThread;
    private MinecraftServer singleplayerServer;
    private boolean pause;
    private int fps;
    private int frames;
    private long fpsSecond = System.currentTimeMillis();
    /** What the current screen draws into, frame after frame. */
    private GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);

    public Minecraft() {
        instance = this;
        gameThread = Thread.currentThread();
    }

    public static Minecraft getInstance() { return instance; }

    public boolean isSameThread() { return Thread.currentThread() == gameThread; }

    /** Runs the task now on the client thread, or queues it for the next frame from any other thread. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run(); else tasks.add(task);
    }

    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    public SoundManager getSoundManager() { return soundManager; }
    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    /** Stand-in: the server this client plays on inside the same process. */
    public void setSingleplayerServer(MinecraftServer server) { this.singleplayerServer = server; }

    /** Frames per second: the frames drawn in the last whole second. */
    public int getFps() { return fps; }

    public boolean isPaused() { return pause; }

    /** Enters a level: particles restart in it. */
    public void setLevel(ClientLevel level) {
        this.level = level;
        particleEngine.setLevel(level);
    }

    /** Closes the current screen and opens the new one, sized to the window; null shows the game. */
    public void setScreen(Screen newScreen) {
        if (screen != null) screen.removed();
        screen = newScreen;
        graphics = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        if (newScreen != null) newScreen.init(this, GUI_WIDTH, GUI_HEIGHT);
        pause = hasSingleplayerServer() && newScreen != null && newScreen.isPauseScreen();
    }

    public void setScreenAndShow(Screen newScreen) {
        setScreen(newScreen);
    }

    /** One frame: queued tasks, then a client tick when asked, then the screen is extracted for drawing; the frame is counted. */
    public void runTick(boolean advanceGameTime) {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (advanceGameTime) tick();
        if (screen != null) screen.extractRenderState(graphics, 0, 0, 0.0F);
        frames++;
        for (long now = System.currentTimeMillis(); now >= fpsSecond + 1000; fpsSecond += 1000) {
            fps = frames;
            frames = 0;
        }
    }

    /** One client tick: the screen, then (unless paused) the player, the blocks animated around it, the particles and the sounds. */
    public void tick() {
        if (screen != null) screen.tick();
        if (!pause && level != null) {
            if (player != null) player.tick();
            if (player != null) level.animateTick(player.getBlockX(), player.getBlockY(), player.getBlockZ());
            particleEngine.tick();
        }
        soundManager.tick(pause);
    }
}
